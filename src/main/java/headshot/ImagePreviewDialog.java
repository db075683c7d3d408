/*
 * Full-screen dialog showing one image on black. Both public constructors first run the private
 * one that builds the ImageView. One then loads a URL or path string through Glide, and the other
 * sets a drawable resource.
 */
package headshot;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * 全螢幕預覽一張圖片（網址、檔案路徑或 drawable 資源），點一下關閉。
 */
public class ImagePreviewDialog extends Dialog {
    private final ImageView imageView;

    public ImagePreviewDialog(Context context, String source) {
        // The private constructor must run first so imageView exists before Glide loads into it.
        this(context);
        Glide.with(context).load(source).into(imageView);
    }

    public ImagePreviewDialog(Context context, int drawableRes) {
        this(context);
        imageView.setImageResource(drawableRes);
    }

    private ImagePreviewDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestWindowFeature must be called before setContentView; Android throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        // Tapping anywhere on the image closes the dialog.
        imageView.setOnClickListener(v -> dismiss());
        setContentView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // getWindow() is checked because it can be null, in which case the background is left as
        // the theme gives it.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }
}
