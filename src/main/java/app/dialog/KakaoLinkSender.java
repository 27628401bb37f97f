/*
 * Builds a link URI of fixed key=value parameters and starts an ACTION_SEND activity with it.
 * sendLink resets linkUri to its prefix and then calls setParam once per parameter, so the shared
 * field holds one message's query at a time.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class KakaoLinkSender {

    public Context context;
    public static Charset utf8Charset = Charset.forName("UTF-8");
    public static String utf8Name = utf8Charset.name();

    public String linkUri;

    public KakaoLinkSender(Context context) {
        this.context = context;
        this.linkUri = "kakaolink://sendurl?";
    }

    public void sendLink(Activity activity,String url, String message, String appId, String appVer, String appName, String encoding)
    {
        // Every argument must be non-null and contain a non-space character; otherwise
        // IllegalArgumentException is thrown before anything is built.
        if (isBlank(url) || isBlank(message) || isBlank(appId) || isBlank(appVer) || isBlank(appName) || isBlank(encoding)) {
            throw new IllegalArgumentException();
        }
        try {
            if (utf8Charset.equals(Charset.forName(encoding))) {
                message = new String(message.getBytes(encoding), utf8Name);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Resetting here keeps parameters from an earlier call from piling up in the shared field.
        linkUri = "kakaolink://sendurl?";
        setParam("url", url);
        setParam("msg", message);
        setParam("apiver", "2.0");
        setParam("appid", appId);
        setParam("appver", appVer);
        setParam("appname", appName);
        setParam("type", "link");

        activity.startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(linkUri)));
    }

    public final boolean isBlank(String str) { return ( str == null || str.trim().length() == 0); }

    public final void setParam(String key, String value)
    {
        try
        {
            // Each value is URL-encoded as UTF-8 and followed by '&'. For example, key msg with
            // value "a b" appends "msg=a+b&", so the finished URI ends with a trailing '&'.
            linkUri += key +"="+ URLEncoder.encode(value, utf8Name) +"&";
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
