/*
 * A bound service that lets any thread show toasts or run tasks through one static Handler. onBind
 * creates the shared handler if none exists and records the binding thread's id, and onUnbind
 * clears the handler, after which every static call returns false. Calls made on the recorded
 * thread show the toast at once. Calls from other threads are packed into Messages (what 0 =
 * string resource id, 1 = literal text, 2 = task) that dispatchMessage unpacks on the handler's
 * looper. The handler keeps one Toast at a time and caches the first toast's default position so
 * that later calls can shift it vertically.
 */
package com.lorsalix.myreader.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.lorsalix.myreader.AppCommon;

public class CommonService extends Service {

    /**
     * Id of the thread that ran onBind, or -1 before binding; the static methods compare against
     * it to choose between a direct call and a queued message.
     */
    private long                bindThreadId        = -1;
    /**
     * Static and shared by all callers; null means nothing is bound, so the static methods return
     * false.
     */
    private static ToastHandler handler             = null;

    /**
     * Hands in-process clients the service object itself.
     */
    public class LocalBinder extends Binder {
        public CommonService getService() {
            return CommonService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The default Handler constructor ties the handler to the looper of the thread running
        // onBind, so queued messages are handled on that thread.
        if( handler == null )
            handler = new ToastHandler( this );
        bindThreadId = Thread.currentThread().getId();
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Messages already queued are not removed; they are still delivered to the old handler.
        handler = null;
        return super.onUnbind(intent)    ;
    }

    public static boolean showToast( String text, int yOffset, boolean longTime )        // yOffset == -1 表示使用默认值，否则为相对默认值的偏移
    {
        // A local copy keeps the null check and the later use on the same object even if onUnbind
        // clears the static field in between.
        ToastHandler localHandler = handler;
        if( localHandler == null )
            return false;

        // On the handler's own thread the toast is shown before this returns; true only means
        // shown or queued.
        if( localHandler.service.bindThreadId == Thread.currentThread().getId() )
            localHandler.showToast( text, yOffset, longTime );
        else {
            // arg1 carries the duration flag as 1 or 0, and arg2 passes yOffset unchanged, so -1
            // still means the default position.
            Message msg = Message.obtain();
            msg.what    = 1;
            msg.obj     = text;
            msg.arg1    = longTime ? 1 : 0;
            msg.arg2    = yOffset;
            localHandler.sendMessage( msg );
        }
        return true;
    }

    public static boolean showToast( String text )          // yOffset == -1 表示使用默认值，否则为相对默认值的偏移
    {
        return showToast( text, -1, false );
    }

    public static boolean showToast( String text, boolean longTime )    // yOffset == -1 表示使用默认值，否则为相对默认值的偏移
    {
        return showToast( text, -1, longTime );
    }

    /**
     * This overload always asks for the short duration (arg1 0).
     */
    public static boolean showToast( int resId, int yOffset ) {
        ToastHandler localHandler = handler;
        if( localHandler == null )
            return false;

        if( localHandler.service.bindThreadId == Thread.currentThread().getId() )
            localHandler.showToast( localHandler.service.getResources().getString( resId ), yOffset, false );
        else {
            Message msg = Message.obtain();
            msg.what    = 0;
            // resId is boxed to an Integer and cast back in dispatchMessage, so the string is
            // resolved on the handler's thread.
            msg.obj     = resId;
            msg.arg1    = 0;
            msg.arg2    = yOffset;
            localHandler.sendMessage( msg );
        }
        return true;
    }

    public static boolean showToast( int resId, int yOffset, boolean longTime )
    {
        ToastHandler localHandler = handler;
        if( localHandler == null )
            return false;

        if( localHandler.service.bindThreadId == Thread.currentThread().getId() )
            localHandler.showToast( localHandler.service.getResources().getString( resId ), yOffset, longTime );
        else {
            Message msg = Message.obtain();
            msg.what    = 0;
            msg.obj     = resId;
            msg.arg1    = longTime ? 1 : 0;
            msg.arg2    = yOffset;
            localHandler.sendMessage( msg );
        }
        return true;
    }

    public static boolean showToast( int resId )
    {
        return showToast( resId, -1 );
    }

    public static boolean showToast( int resId, boolean longTime )
    {
        return showToast( resId, -1, longTime );
    }

    /**
     * Always queues, even from the handler's thread, so the task runs later on the handler's
     * looper and never inline.
     */
    public static boolean postCallback( AppCommon.Task task )
    {
        ToastHandler localHandler = handler;
        if( localHandler == null )
            return false;

        Message msg = Message.obtain();
        msg.what    = 2;
        msg.obj     = task;
        localHandler.sendMessage( msg );

        return true;
    }

    public static boolean postCallbackDelayed( AppCommon.Task task, long delay )
    {
        ToastHandler localHandler = handler;
        if( localHandler == null )
            return false;

        Message msg = Message.obtain();
        msg.what    = 2;
        msg.obj     = task;
        // delay is in milliseconds, counted from now.
        localHandler.sendMessageDelayed( msg, delay );

        return true;
    }

    private static class ToastHandler extends Handler {

        private Toast       toast;
        private CommonService service;

        public ToastHandler( CommonService service )
        {
            this.service = service;
        }

        @Override
        public void dispatchMessage( Message msg )
        {
            if( msg == null )
                return;

            // arg1 == 1 selects the long duration for both toast cases.
            switch( msg.what ) {
                case 0 : {
                    String str = service.getResources().getString( (Integer)msg.obj );
                    showToast( str, msg.arg2, msg.arg1 == 1 );
                    break;
                }

                case 1 : {
                    String str = (String)msg.obj;
                    showToast( str, msg.arg2, msg.arg1 == 1 );
                    break;
                }

                case 2 : {
                    // The instanceof check makes a non-Task obj (or null) a no-op instead of a
                    // ClassCastException.
                    if( msg.obj != null && msg.obj instanceof AppCommon.Task )
                        ((AppCommon.Task)msg.obj).execute();
                    break;
                }

                default : {
                    break;
                }
            }
        }

        /**
         * Default position captured from the first toast made; -1 means nothing has been captured
         * yet.
         */
        private int     xOffset = -1;
        private int     yOffset = -1;
        private int     gravity = -1;

        /**
         * Cancelling the previous toast makes rapid calls replace it rather than queue behind it.
         * The parameter yOffset shadows the field, and this.yOffset is the captured default. For
         * example, with a default of 64 and an argument of 20, the toast is placed at 84 with the
         * default gravity and x offset; -1 leaves the toast where it is.
         */
        private void showToast( String text, int yOffset, boolean longTime )
        {
            if( toast != null )
                toast.cancel();
            toast = Toast.makeText( service, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );

            if( this.xOffset == -1 )
            {
                this.xOffset = toast.getXOffset();
                this.yOffset = toast.getYOffset();
                this.gravity = toast.getGravity();
            }
            if( yOffset != -1 )
                toast.setGravity( this.gravity, this.xOffset, this.yOffset+yOffset );

            toast.show();
        }
    }
}
