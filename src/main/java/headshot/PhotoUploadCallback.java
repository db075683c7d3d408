/*
 * Handles the face-check result for a picked photo and leads on to the upload. A pass first looks
 * up any existing photo: for a parent, the linked student's photo through fetchStdPhoto, otherwise
 * the user's own through loadPersonalPhoto. If that lookup returns a blank path, the upload starts
 * at once; otherwise the overwrite warning is shown, and the upload starts only on confirm. Any
 * other result asks for a single-face photo.
 */
package headshot;

import android.view.Gravity;

import app.core2.StudentRepository;

import app.ui.StyledDialogBuilder;

import user.StudentInfo;

import org.jsoup.internal.StringUtil;

class PhotoUploadCallback implements FaceChecker.FaceCheckCallback {
    /**
     * Reads owner.userInfo and owner.activityRef, so the owner must already be attached.
     */
    final HeadShotChangeManager owner;
    final String path;

    PhotoUploadCallback(HeadShotChangeManager owner, String originalPath) {
        this.owner = owner;
        this.path = originalPath;
    }

    @Override
    public void onResult(boolean value, int resultCode) {
        // Both conditions are needed; a true value with any other result code is treated as a
        // failure.
        if (value && resultCode == 1) {
            if (owner.userInfo.getRole().equals("par")) {
                String studentId = owner.userInfo.getStudentId();
                StudentInfo student = StudentRepository.getInstance(owner.activityRef.get()).getStudent(studentId);
                new AvatarLoader().fetchStdPhoto(
                        null,
                        student.getPhoto(),
                        (String optStudentImgPath) -> confirmUpload(path, optStudentImgPath)
                );
            } else {
                // 判斷是否要覆蓋大頭照
                new AvatarLoader().loadPersonalPhoto(
                        (String optPersonalImgPath) -> confirmReplaceUpload(path, optPersonalImgPath)
                );
            }
        } else {
            StyledDialogBuilder.with(owner.activityRef.get())
                    .setMessageText("請選擇單人臉的照片，謝謝")
                    .show();
        }
    }

    /**
     * An error ends the flow here: no dialog, no upload and no callback.
     */
    @Override
    public void onError(Exception error) {

    }

    /**
     * This method and confirmReplaceUpload below behave the same; each uploads through
     * owner.uploadImageByRole, which picks the API by role.
     */
    private void confirmUpload(final String dstPath, final String studentImgPath) {
        if (StringUtil.isBlank(studentImgPath)) {
            owner.uploadImageByRole(dstPath);
        } else {
            StyledDialogBuilder.with(owner.activityRef.get())
                    .setMessage(HeadShotChangeManager.buildOverwriteWarning())
                    .setMessageGravity(Gravity.START)
                    .setCancelButton("取消", null)
                    .setConfirmButton("確定", (v) -> {
                        owner.uploadImageByRole(dstPath);
                    })
                    .show();
        }
    }

    private void confirmReplaceUpload(final String dstPath, final String personalImgPath) {
        if (StringUtil.isBlank(personalImgPath)) {
            owner.uploadImageByRole(dstPath);
        } else {
            StyledDialogBuilder.with(owner.activityRef.get())
                    .setMessage(HeadShotChangeManager.buildOverwriteWarning())
                    .setMessageGravity(Gravity.START)
                    .setCancelButton("取消", null)
                    .setConfirmButton("確定", (v) -> {
                        owner.uploadImageByRole(dstPath);
                    })
                    .show();
        }
    }
}
