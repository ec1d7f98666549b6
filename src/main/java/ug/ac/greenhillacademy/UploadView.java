/*
 * Shows one tappable text row per attachment and, on a tap, offers a chooser of apps to view that
 * file's local copy. setUploads builds the rows, and each row's listener passes its own Upload to
 * open, which picks a MIME type from the URL extension.
 */
package ug.ac.greenhillacademy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ug.ac.greenhillacademy.models.Upload;

/**
 * Lists a post's downloaded attachments by title; tapping one offers the apps that can open it.
 */
public class UploadView extends LinearLayout {

    public UploadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setUploads(ArrayList<Upload> uploads) {
        // Clears rows from an earlier call, so repeated calls replace the list instead of
        // appending to it.
        removeAllViews();
        for (final Upload upload : uploads) {
            TextView tv = new TextView(getContext());
            tv.setText(upload.getTitle());
            tv.setPadding(16, 24, 16, 24);
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list, 0, 0, 0);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(upload);
                }
            });
            addView(tv);
        }
    }

    void open(Upload upload) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(upload.getExtension());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(upload.getLocation())), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // file:// URIs are refused by the default VM policy, as in StudentTabActivity.showFiles
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        getContext().startActivity(Intent.createChooser(intent, "Open File"));
    }
}
