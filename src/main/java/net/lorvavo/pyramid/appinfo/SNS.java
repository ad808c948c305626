/*
 * Opens the system share flow for a message and optional image file, aimed at the Facebook and
 * Twitter apps, and reports the outcome to the Unity object AppCoreInfoSNS as success, cancel or
 * error. postSNS builds a chooser restricted to those two apps through getChooserIntent, while
 * postTwitter targets the Twitter app directly through getIntent. Both pick the MIME type from the
 * image extension with getIntentImageType. success is sent right after the share screen starts, so
 * it means the screen opened, not that anything was posted.
 */
package net.lorvavo.pyramid.appinfo;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class SNS {

    public static void postSNS(String msg, String hashTag, String img)
    {
        try
        {
            final Intent intent = getChooserIntent(msg, hashTag, img);

            if (intent != null)
            {
                UnityPlayer.currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "success", "");
            }
            else
            {
                // Here cancel means no supported app is installed.
                UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "cancel", "");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "error", "");
        }
    }

    public static void postTwitter(String msg, String img)
    {
        try
        {
            String intentStr = "text/plain";
            if(!TextUtils.isEmpty(img))
            {
                intentStr = getIntentImageType(img);
            }

            Intent intent = getIntent("com.twitter.android", "android.intent.action.SEND", intentStr);

            if (intent != null)
            {
                intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(msg) ? "" : msg);
                if(!TextUtils.isEmpty(img))
                {
                    // Shares the image as a file Uri built from the given path.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(img)));
                }

                UnityPlayer.currentActivity.startActivity(intent);
                UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "success", "");
            }
            else
            {
                UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "cancel", "");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("AppCoreInfoSNS", "error", "");
        }
    }

    private static String getIntentImageType(String path)
    {
        final String IMAGE_TYPE = "png";

        // Takes the text after the last dot; with no dot, lastIndexOf is -1 and the whole path is
        // compared.
        String ext = path.substring(path.lastIndexOf(".") + 1);
        // Only png, in any letter case, gives image/png; anything else, such as jpeg or gif, is
        // sent as image/jpg. For example, shot.PNG gives image/png.
        String type = IMAGE_TYPE.equals(ext.toLowerCase(Locale.getDefault())) ? "image/png" : "image/jpg";

        return type;
    }

    private static Intent getIntent(String packageName, String action, String type) throws Exception {
        try {
            Intent intent = new Intent(action);
            intent.setType(type);
            // Finds the activities that accept this action and type.
            List<ResolveInfo> resolveInfos = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (packageName == "" || packageName == null)
            {
                // With no package name, the intent is returned as-is if at least one app can
                // handle it.
                return (resolveInfos.isEmpty()) ? (null) : (intent);
            }
            else
            {
                for (ResolveInfo info : resolveInfos)
                {
                    // Pins the intent to the first matching activity of the named package; the
                    // result is null if that package is not installed or cannot take the type.
                    if (info.activityInfo.packageName.equals(packageName)) {
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        return intent;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    static private Intent getChooserIntent(String msg, String hashTag, String img) throws Exception {
        try {
            Intent chooserIntent = null;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType((TextUtils.isEmpty(img)) ? ("text/plain") : (getIntentImageType(img)));

            String msgS = TextUtils.isEmpty(msg) ? "" : msg;
            Uri imgS = null;
            if (!TextUtils.isEmpty(img))
            {
                imgS = Uri.fromFile(new File(img));
            }

            PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

            // Sorting by display name fixes the order in which the apps appear in the chooser.
            Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));

            for (ResolveInfo info : resolveInfos) {
                Intent i = new Intent(intent);
                String pkg = info.activityInfo.packageName;

                if (pkg.equals("com.facebook.katana"))
                {
                    i.putExtra(Intent.EXTRA_TEXT, msgS);
                    if (imgS != null)
                    {
                        i.putExtra(Intent.EXTRA_STREAM, imgS);
                    }
                }
                else if(pkg.equals("com.twitter.android"))
                {
                    // Twitter gets the hashtag on a new line, e.g. msg Hi and hashTag game give
                    // Hi, a line break, then #game; Facebook gets the message alone.
                    i.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(hashTag)) ? (msgS) : (msgS + System.getProperty("line.separator") + "#" + hashTag));
                    if (imgS != null)
                    {
                        i.putExtra(Intent.EXTRA_STREAM, imgS);
                    }
                }
                else
                {
                    // Every other app is left out of the chooser.
                    continue;
                }

                i.setClassName(pkg, info.activityInfo.name);
                intentList.add(new LabeledIntent(i,pkg, info.loadLabel(pm), info.icon));
            }
            // If neither app is installed there is nothing to choose, so postSNS reports "cancel".
            if (intentList.isEmpty())
            {
                return null;
            }
            // The last entry becomes the chooser's main target and the rest go in
            // EXTRA_INITIAL_INTENTS, so each collected app is offered once.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intentList.toArray(new LabeledIntent[intentList.size()]));
            return chooserIntent;
        } catch (Exception e) {
            throw e;
        }
    }
}
