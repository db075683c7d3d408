/*
 * Provides two stateless helpers: one resolves a display name for an ID through the contact
 * repository, and one toggles a student favorite in the favorite store. The toggle looks up the
 * store first to pick a branch: an existing record is removed after a confirm dialog, and a new
 * one is saved with a reason from a reason dialog. In both branches the store changes only inside
 * the dialog's confirm action, and only then is the optional callback told the new state. Each use
 * fetches the store singleton again through the given context.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.content.Context;

import user.FavoriteRecord;
import user.ContactInfo;

import app.ui.StyledDialogBuilder;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.dialog2.FavoriteReasonDialog;

import app.core2.StdFavoriteStore;
import app.core2.ContactRepository;

public abstract class FavoriteHelper {

    /**
     * 解析 targetId 的顯示名稱。
     * 找到對應聯絡人時回傳 ContactInfo.getName()；否則回傳 targetId 原值（null 時回傳空字串）。
     */
    public static String resolveName(String targetId) {
        String tName = "";
        ContactInfo contact = ContactRepository.getInstance().findById(targetId);
        // The contact's name is used only when its teaId, turned into text by String.valueOf,
        // equals targetId exactly: teaId 123 matches "123", so any other returned contact falls
        // back.
        if (contact != null && contact.getTeaId() != null &&
                String.valueOf(contact.getTeaId()).equals(targetId)) {
            tName = contact.getName();
        }
        // A null or empty name falls back to targetId itself, and a null targetId gives "".
        return (tName == null || tName.isEmpty()) ? (targetId == null ? "" : targetId) : tName;
    }

    /**
     * Reports the state after the store has been changed; it is not called when either dialog is
     * cancelled.
     */
    public interface FavoriteCallback {
        void onFavoriteChanged(boolean isFavorited);
    }

    /**
     * 切換收藏狀態：
     * - 已收藏 → 確認後刪除
     * - 未收藏 → 顯示 FavoriteReasonDialog 輸入原因後儲存
     *
     * @param context   用於存取收藏與顯示對話框
     * @param usecase   收藏所屬的用途
     * @param userId    使用者帳號
     * @param stdno     學生學號
     * @param name      學生姓名（用於對話框顯示）
     * @param callback  狀態變更後的回呼
     */
    public static void toggleFavorite(Context context, String usecase,String userId, String stdno,
                                      String name, FavoriteCallback callback) {
        FavoriteRecord existing = StdFavoriteStore.getInstance(context)
                .findByUserAndStd(userId, stdno);
        if (existing != null) {
            StyledDialogBuilder.with(context)
                    .setMessageText(String.format(
                            context.getString(R.string.fav_unfavorite_confirm),
                            name == null ? "" : name.trim()))
                    .setConfirmButton(context.getString(R.string.confirm), v -> {
                        // Deletes by the id of the record found before the dialog opened, not by a
                        // new lookup.
                        StdFavoriteStore.getInstance(context)
                                .deleteById(existing.getId());
                        if (callback != null) callback.onFavoriteChanged(false);
                    })
                    .setCancelButton(context.getString(R.string.cancel), null)
                    .show();
        } else {
            // The favorite is saved only when the dialog calls back with a reason, so closing it
            // any other way stores nothing.
            new FavoriteReasonDialog(context, name, reason -> {
                StdFavoriteStore.getInstance(context)
                        .saveFavorite(userId, stdno, usecase, reason);
                if (callback != null) callback.onFavoriteChanged(true);
            }).show();
        }
    }
}
