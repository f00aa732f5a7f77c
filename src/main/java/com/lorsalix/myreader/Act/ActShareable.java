package com.lorsalix.myreader.Act;

/**
 * A page whose content can be shared: NoticeDialogScheduler offers the share tip dialog only while
 * such a page is in front (the reader is one).
 */
public class ActShareable extends ActivityEx {
    public ActShareable(String pageName) {
        super(pageName);
    }
}
