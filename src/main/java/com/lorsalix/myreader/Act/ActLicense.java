/*
 * Shows a license page in a WebView, titled by the Name extra and loaded from the Url extra. A
 * background thread reads a cached HTML file under the app root, named after Name. When no cached
 * bytes can be used and the network is available, it downloads a fresh copy to the same path and
 * reads that instead. The bytes are decoded as UTF-8 and handed to the UI thread through
 * postRunnable, and any failure shows an empty page.
 */
package com.lorsalix.myreader.Act;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppHelper;
import com.lorsalix.myreader.R;
import com.lorsalix.myreader.core.OssClient;
import com.lorsalix.myreader.core.PriorityThread;
import com.lorsalix.myreader.core.SelfUpdater;

import java.io.File;
import java.io.FileInputStream;

public class ActLicense extends ActivityEx {
    public ActLicense()
    {
        super(ActLicense.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_license);

        TextView title = (TextView)findViewById(R.id.labelCaption);
        if(title!=null)
            title.setText(getResources().getString(R.string.act_license_name));

        Intent intent = getIntent();
        // Name titles the screen and also names the cache file; isEmpty is called on it, so the
        // extra is expected to be present.
        final String name   = intent.getStringExtra("Name");
        if(!name.isEmpty() && title != null)
            title.setText(name);
        adjustStatusBarSpace( (LinearLayout) findViewById(R.id.caption));

        final String url = intent.getStringExtra("Url");
        new PriorityThread("LicenseDownloadThread") {
            @Override
            public void run() {
                String path = AppCommon.appRootDir + name + ".html";
                File file = new File(path);
                int len = 0;
                // A single read of up to 1 MiB (1,048,576 bytes) supplies the page, and only the
                // bytes that read returns are shown.
                byte[] buff = new byte[1024*1024];
                try {
                    FileInputStream in = null;
                    // a cached copy is used for up to one week
                    if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 7 * 24 * 60 * 60 * 1000L) {
                        try {
                            in = new FileInputStream(path);
                            len = in.read(buff);
                        } catch (Exception e) {
                        }
                    }

                    // The download runs when no cached bytes were read, because the file is
                    // missing, past the age limit, empty or failed to open; the stream from that
                    // first attempt is closed before being replaced.
                    if(len <= 0 && AppHelper.checkNetwork(true))
                    {
                        if(in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                        try {
                            // Saves to the same path as the cache, then reads the saved file back
                            // into the buffer.
                            OssClient.downloadWithFallback(url, path, null, false, false);
                            in = new FileInputStream(path);
                            len = in.read(buff);
                        } catch (Exception e) {
                        }
                    }

                    if(in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }

                    // len stays 0 when nothing could be read, which leads to the empty page.
                    if (len > 0) {
                        final String html = new String(buff, 0, len, "UTF-8");
                        // WebView calls must happen on the UI thread, so each outcome is posted
                        // there.
                        postRunnable(new AppCommon.Task() {
                            @Override
                            public void execute() {
                                WebView wv = (WebView) findViewById(R.id.wvContent);
                                try {
                                    wv.loadData(html, "text/html", "UTF-8");
                                } catch (Exception e) {
                                    wv.loadData("","text/html", "UTF-8");
                                }
                            }
                        });
                    } else {
                        postRunnable(new AppCommon.Task() {
                            @Override
                            public void execute() {
                                WebView wv = (WebView) findViewById(R.id.wvContent);
                                wv.loadData("", "text/html", "UTF-8");
                            }
                        });
                    }
                } catch (Exception e) {
                    postRunnable(new AppCommon.Task() {
                        @Override
                        public void execute() {
                            WebView wv = (WebView) findViewById(R.id.wvContent);
                            wv.loadData("", "text/html", "UTF-8");
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        // Each time the screen is shown an update check is started.
        SelfUpdater.getInstance().checkUpdate();
        super.onResume();
    }
}
