package com.lorsalix.myreader.b;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog whose content comes from its builder's factory. The factory may set the content itself;
 * otherwise the view it returns becomes the content.
 */
public class NoticeDialog extends Dialog {
    public interface NoticeDialogFactory {
        View createView(NoticeDialog dialog);
    }

    public static class NoticeDialogBuilder {
        public Context context;
        public int themeResId;
        /** Views (by id) of the content that keep their own look; the dialog does not restyle them. */
        public List<Integer> excludedViewIds = new ArrayList<>();
        public NoticeDialogFactory factory;
    }

    private final NoticeDialogBuilder builder;

    public NoticeDialog(NoticeDialogBuilder builder) {
        super(builder.context, builder.themeResId);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = builder.factory.createView(this);
        if (content != null && content.getParent() == null) {
            setContentView(content);
        }
    }
}
