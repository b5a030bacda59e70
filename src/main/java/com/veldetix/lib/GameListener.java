/*
 * Provides the shared base for per-channel game integration. Static helpers hash strings, start an
 * album or camera pick whose results come back under the request codes below, and turn a bitmap
 * into a JPEG data URI. Subclasses must supply payment and a channel string. Share finds up to two
 * known share targets, shows them in a bottom popup, and reports the result back to GameActivity.
 * The other instance hooks, such as picShare, NetException and the ad methods, do nothing here, so
 * subclasses override only the ones their channel needs.
 */
package com.veldetix.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.veldetix.game.avg.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class GameListener {

    /**
     * Request codes passed to startActivityForResult, so the host activity's result handler can
     * tell an album pick from a camera capture.
     */
    public static final int RET_ALBUM = 100;
    public static final int RET_CAMERA = 101;

    /**
     * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
     * charset. %032x zero-pads because BigInteger drops leading zero bytes, so a digest starting
     * 0x0a prints "0a…" rather than "a…". Returns the empty string if MD5 is unavailable.
     */
    public static String Md5(String val) {
        String ret = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(val.getBytes());
            byte[] result = mDigest.digest();
            ret = String.format("%032x", new BigInteger(1, result));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Asks for any image type, and the picked item arrives in onActivityResult tagged RET_ALBUM.
     */
    public static void GetAlbumPicture(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        activity.startActivityForResult(intent, RET_ALBUM);
    }

    /**
     * Launches the camera only when external storage is mounted; otherwise nothing starts and no
     * result will arrive.
     */
    public static void GetCameraPicture(Activity activity) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            activity.startActivityForResult(it, RET_CAMERA);
        }
    }

    /**
     * Compresses at JPEG quality 40 and prefixes the Base64 text to form a data URI;
     * Base64.DEFAULT wraps the output with line breaks.
     */
    public static String BitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        byte[] b = bos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return String.format("data:image/jpg;base64,%s", encodedImage);
    }

    abstract public void Pay(Activity activity, final String gid, final String jsonJPayInfo);

    /**
     * The value returned here, not Share's channel parameter, is what goes into the share URL.
     */
    abstract public String channel();

    public void picShare(Activity activity, final String base64Image) {

    }

    /**
     * Only the gid parameter is read; data and channel are ignored.
     */
    public void Share(final Activity activity, String data, final String gid, String channel) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        PackageManager packageManager = activity.getPackageManager();

        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (!resInfo.isEmpty()) {
            final List<ResolveInfo> list = new ArrayList<>();
            ResolveInfo QQResolve = null;
            ResolveInfo WXResolve = null;
            // Scans every activity that accepts plain-text sends and keeps the last match for each
            // of two fixed class names; the labels are only logged.
            for (ResolveInfo info : resInfo) {
                String label = info.activityInfo.loadLabel(activity.getPackageManager()).toString();
                Log.i("TAG", "Share: " + label + "\t" + info.activityInfo.name);

                if (info.activityInfo.name.equals("com.tencent.mobileqq.activity.JumpActivity"))
                    QQResolve = info;
                else if (info.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI"))
                    WXResolve = info;
            }
            // Positions are fixed: index 0 holds QQResolve and index 1 holds WXResolve, either of
            // which may be null, so they line up with the child order of the popup layout.
            list.add(QQResolve);
            list.add(WXResolve);
            // The popup is shown only when at least one of the two targets was found.
            if (QQResolve != null || WXResolve != null) {

                View view = LayoutInflater.from(activity).inflate(R.layout.sys_share_layout, null);
                final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                // One listener serves both icons: it plays a 100 ms scale-back from 90% centred on
                // the icon, finds the target through the icon's index tag, and sends the app name
                // plus share URL explicitly to that activity.
                View.OnClickListener cl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScaleAnimation sa = new ScaleAnimation(
                                0.9f, 1f, 0.9f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        sa.setDuration(100);

                        v.startAnimation(sa);
                        Integer idx = (Integer) v.getTag();
                        ActivityInfo ai = list.get(idx).activityInfo;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/html");
                        String label = activity.getResources().getString(R.string.app_name);
                        intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n %s", label, GameActivity.getShareUrl(gid, channel())));

                        intent.putExtra(Intent.EXTRA_SUBJECT, label);
                        intent.setPackage(ai.packageName);
                        intent.setClassName(ai.packageName, ai.name);

                        activity.startActivity(intent);
                        popupWindow.dismiss();
                        // After one second it reports success to GameActivity whether or not the
                        // user finished sharing; activity must be a GameActivity for this cast.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ((GameActivity) activity).onShareResult(true);
                            }
                        }, 1000);
                    }
                };
                ViewGroup wg = (ViewGroup) view;
                // Walk backwards so removing a view does not shift the indices still to visit
                for (int i = wg.getChildCount() - 1; i >= 0; i--) {
                    // A row whose target is null is removed; otherwise the first child of the row
                    // is taken as the icon and tagged with its list index.
                    if (list.get(i) == null) {
                        wg.removeViewAt(i);
                    } else {
                        ImageView im = (ImageView) ((ViewGroup) wg.getChildAt(i)).getChildAt(0);
                        im.setTag(i);
                        im.setOnClickListener(cl);
                    }
                }
            }
        }
    }

    public void NetException(Activity activity) {

    }

    /**
     * Opens a URI whose encoded k parameter is the given key, falling back to the built-in key
     * when key is null or empty.
     */
    public void JoinQQGroup(Activity activity, String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + (key == null || key.equals("") ? "gcBc8CETRNusK5QSRsBg8ZEKoTFdt8xY" : key)));
        // startActivity throws when no installed app handles this scheme, so the failure is only
        // logged.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            e.printStackTrace();
        }
    }


    /**
     * The ad hooks do nothing by default.
     */
    public void showRewardedAd(Activity activity, String code) {

    }
    public void showInsertAd(Activity activity, String code) {

    }
    public void showBannerAd(Activity activity, String code) {

    }
}
