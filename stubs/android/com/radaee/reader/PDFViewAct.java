/*
 * Stand-in for com.radaee.reader.PDFViewAct, the PDF viewer activity of the Radaee PDF reader
 * library, which no package registry serves. It is not a renderer: it shows what it can tell
 * about the document plainly (file name, size in bytes and, for a file that starts with "%PDF-",
 * its PDF version), or a message when the file is missing. Its screen is built in code.
 */
package com.radaee.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the document named by the extra {@value #EXTRA_PATH}. The extra {@value #EXTRA_PASSWORD}
 * (empty for none) is accepted; the stand-in cannot decrypt, so it only says one was given.
 */
public class PDFViewAct extends Activity {

    /** Extra: absolute path of the document. */
    public static final String EXTRA_PATH = "PDFPath";
    /** Extra: the document's password, empty for none. */
    public static final String EXTRA_PASSWORD = "PDFPswd";

    private static final String PDF_MAGIC = "%PDF-";
    /** How many leading bytes are read to find the header and version. */
    private static final int HEADER_BYTES = 32;

    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = dp(16);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        Intent intent = getIntent();
        String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
        String password = intent != null ? intent.getStringExtra(EXTRA_PASSWORD) : null;
        showDocument(path, password);
    }

    private void showDocument(String path, String password) {
        if (path == null || path.length() == 0) {
            setTitle("PDF");
            addLine("No document was given.", 18);
            return;
        }
        File file = new File(path);
        setTitle(file.getName());
        if (!file.isFile()) {
            addLine("The document could not be found:", 18);
            addLine(path, 14);
            return;
        }

        addLine(file.getName(), 20);
        addLine("Size: " + file.length() + " bytes", 16);

        String header;
        try {
            header = readHeader(file);
        } catch (IOException e) {
            addLine("The document could not be read: " + e.getMessage(), 16);
            return;
        }
        if (header.startsWith(PDF_MAGIC)) {
            String version = versionOf(header);
            addLine(version.length() > 0
                    ? "PDF version " + version
                    : "PDF document (version not stated)", 16);
        } else {
            addLine("This file is not a PDF document.", 16);
        }
        if (password != null && password.length() > 0) {
            addLine("A password was given for this document.", 14);
        }
    }

    /** The first bytes of {@code file}, one char per byte. */
    private static String readHeader(File file) throws IOException {
        byte[] buf = new byte[HEADER_BYTES];
        int n = 0;
        InputStream in = new FileInputStream(file);
        try {
            int r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) (buf[i] & 0xff));
        }
        return sb.toString();
    }

    /** The digits and dots that follow "%PDF-" in {@code header}, e.g. "1.4". */
    private static String versionOf(String header) {
        int start = PDF_MAGIC.length();
        int end = start;
        while (end < header.length()) {
            char c = header.charAt(end);
            if ((c >= '0' && c <= '9') || c == '.') {
                end++;
            } else {
                break;
            }
        }
        return header.substring(start, end);
    }

    private void addLine(String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setPadding(0, 0, 0, dp(8));
        content.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
