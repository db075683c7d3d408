/*
 * Formats scores and hours for display and runs a student lookup dialog. The typed number is
 * resolved through StudentRepository, optionally limited to one class, and a match opens
 * ServiceStdRecordActivity with the student's id as an int extra.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import app.core2.StudentRepository;

import user.StudentInfo;

import tw.com.gartavan.app.scss12.schapp.models.service_learn.ServiceStdRecordActivity;

/**
 * 服務學習共用：時數、分數的顯示格式，與依學號查詢學生紀錄。
 */
public class ServiceLearnUtils {

    /** 分數顯示為整數文字 */
    public static String formatScore(int score) {
        return String.valueOf(score);
    }

    /** 時數去掉多餘的小數零，例如 "3.0" 顯示 "3"、"2.50" 顯示 "2.5"；非數字原樣顯示 */
    public static String formatHours(String hours) {
        try {
            java.math.BigDecimal value = new java.math.BigDecimal(hours.trim()).stripTrailingZeros();
            // A negative scale is set back to 0 so whole numbers print without exponent or
            // decimals, e.g. "10.0" strips to 1E+1 and prints "10", while "2.50" strips to 2.5 and
            // prints as is.
            return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
        } catch (Exception e) {
            // Any failure returns the input unchanged, including non-numeric text such as "N/A"
            // and a null argument, whose trim throws.
            return hours;
        }
    }

    /**
     * 輸入學號查詢學生，找到時開啟該生的服務學習紀錄。classId 不為空時只找該班學生。
     */
    public static void openSearch(Activity activity, String classId) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("學號");
        new AlertDialog.Builder(activity)
                .setTitle("查詢學生")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", (dialog, which) -> {
                    // The number is trimmed first, so spaces around it do not affect the match.
                    StudentInfo student = StudentRepository.getInstance(activity).findByStdNo(input.getText().toString().trim());
                    // The class filter applies only when classId is non-null; an empty classId
                    // still filters and matches only students whose class id is empty.
                    if (student == null || (classId != null && !classId.equals(student.getClassId()))) {
                        Toast.makeText(activity, "查無此學生", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(activity, ServiceStdRecordActivity.class);
                    // The extra is an int, so the stored stdid has to be decimal integer text for
                    // parseInt.
                    intent.putExtra("stdid", Integer.parseInt(student.getStdId()));
                    activity.startActivity(intent);
                })
                .show();
    }
}
