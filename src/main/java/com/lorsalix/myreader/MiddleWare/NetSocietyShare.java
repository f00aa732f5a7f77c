/*
 * Builds a share dialog anchored to the bottom of the screen. Its grid shows one icon and label
 * for each entry in a caller-supplied list, and a tap becomes a send intent aimed at the chosen
 * app, or at the system chooser when the entry has no package. The constructor filters the list
 * against installed packages and attaches icons. onCreate lays out the title and grid and sizes
 * columns from screen width and orientation. A runnable polls the window size every second to
 * switch the column count and is removed on dismiss.
 */
package com.lorsalix.myreader.MiddleWare;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.myreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetSocietyShare extends Dialog {

	private final static int		COLUMNS_COUNT_H = 6;				// 横屏的列数
	private final static int		COLUMNS_COUNT_V = 4;				// 竖屏的列数

	private Handler					m_h = new Handler();
	private ShareClickCallBack		m_clickCB;
	private GridView				m_GridView;
    /**
     * Screen density, set in onCreate and used to turn dp amounts such as 10 into pixels.
     */
    private float					m_fDensity;
    private Desc					m_desc;
    /**
     * Icon side in pixels, computed once in onCreate and read by every grid cell.
     */
    private int						m_nIconBorderLength;
    /**
     * 0 for portrait, 1 for landscape, as returned by getScreenOrientation; m_work compares
     * against it to detect a change.
     */
    private int						m_nScreenOrientation;

    // 用于检查屏幕方向改变了没有
    private Runnable m_work = new Runnable(){
        // Only a real change of orientation touches the grid. The runnable reposts itself every
        // time, so the dismiss listener's removeCallbacks is the only thing that ends the loop.
        public void run(){
        	int nNewOrientation = getScreenOrientation();
        	if(nNewOrientation!=m_nScreenOrientation)
        	{
        		if(nNewOrientation==0)
        			m_GridView.setNumColumns(COLUMNS_COUNT_V);
        		else
        			m_GridView.setNumColumns(COLUMNS_COUNT_H);

        		m_nScreenOrientation = nNewOrientation;
        		((MyAdapter)m_GridView.getAdapter()).notifyDataSetChanged();
        	}
            m_h.postDelayed(this, 1000);
        }
    };

    // 对话框描述
    public static class Desc
    {
        /**
         * For each of the three colors, -1 selects the built-in default set in onCreate or
         * getView.
         */
        public int nBackgroundColor;
        public int nIconNameColor;
        public int nTitleColor;
        public String strMsgTitle;
        public String strMsgText;
        /**
         * Path of a local image to share as a stream; empty or null means a text-only share.
         */
        public String strImage;
        public Context context;
        /**
         * Replaced in the constructor by the filtered list, which the adapter and click handler
         * index by grid position.
         */
        public List<ShareItem> listShowApp;
    };

    // 分享项描述
    public static class ShareItem
    {
        public String strAppKey;
        /**
         * -1 means the cell shows the drawable loaded during filtering instead of a resource.
         */
        public int nImageResID;
        /**
         * An empty package name sends through the system chooser. An empty activity name keeps the
         * item during filtering with this app's own icon.
         */
        public String strPackageName;
        public String strActivityName;
        public Drawable drawable;
        /**
         * The activity name comes before the package name in the parameters, the reverse of the
         * field order.
         */
        public ShareItem(String strAppKey,int nImageResID,String strActivityName,String strPackageName){
            this.strAppKey = strAppKey;
            this.nImageResID = nImageResID;
            this.strActivityName = strActivityName;
            this.strPackageName = strPackageName;
        }
    };

    ////
    // 功能：	构造函数
	////
	public NetSocietyShare( Desc desc )
	{
		// 设置对话框主题
		super( desc.context, R.style.shareDialogTheme );
		m_desc = desc;
		// Filtering needs getContext, which works once super has run. A null listShowApp throws
		// here.
		m_desc.listShowApp = FilterShareItem(desc.listShowApp);
	}

	////
	// 功能：	设置分享时的回调
	////
	public void SetShareClickCB( ShareClickCallBack cb )
	{
		// onCreate reads this when the dialog is first shown, so it must be set before then; a
		// null callback leaves taps without effect.
		m_clickCB = cb;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		int	nColumnsCount;

		Context context = getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		// 获得密度值
		m_fDensity = dm.density;

		// 创建界面
		LinearLayout layout = new LinearLayout( context );

		// Equal width and height count as portrait.
		if( getScreenOrientation() == 0 )
		{
			m_nScreenOrientation	= 0;
			nColumnsCount			= COLUMNS_COUNT_V;
		}
		else
		{
			m_nScreenOrientation	= 1;
			nColumnsCount			= COLUMNS_COUNT_H;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin		= (int)(10*m_fDensity);
		params.rightMargin		= (int)(10*m_fDensity);

		// Overrides the FILL_PARENT width with the full screen width in pixels.
		params.width			= dm.widthPixels;

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(params);
		layout.setBackgroundColor(m_desc.nBackgroundColor==-1 ? 0xffd9dedf:m_desc.nBackgroundColor);

		// 创建标题
		TextView	tv = new TextView( context );
		layout.addView(tv);
		params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin		= (int)(10*m_fDensity);

		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setLayoutParams(params);
		tv.setTextColor( m_desc.nTitleColor==-1 ? 0xff212121:m_desc.nTitleColor );
		tv.setTextSize( 20 );
		tv.setText( m_desc.strMsgTitle );

		// 创建图标网格
		m_GridView = new GridView( context );
		m_GridView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		m_GridView.setGravity( Gravity.CENTER );
		m_GridView.setHorizontalSpacing( (int)(10*m_fDensity) );
		m_GridView.setVerticalSpacing( (int)(10*m_fDensity) );
		m_GridView.setStretchMode( GridView.STRETCH_SPACING );
		m_GridView.setHorizontalScrollBarEnabled(false);
		m_GridView.setVerticalScrollBarEnabled(false);
		m_GridView.setNumColumns( nColumnsCount );
		m_GridView.setAdapter( new MyAdapter() );
		m_GridView.setOnItemClickListener(m_clickCB);

		// Worked example: a 1080-pixel portrait width gives a 270-pixel column, halved to 135,
		// below the cap, odd, so 134. A 1920-pixel landscape width gives 320, halved to 160,
		// capped to 144, already even.
		m_nIconBorderLength = dm.widthPixels / nColumnsCount;
		m_GridView.setColumnWidth( m_nIconBorderLength );
		m_nIconBorderLength = (int)(m_nIconBorderLength * 0.5f);

		// 保证图标的大小不超过144
		if( m_nIconBorderLength > 144 )
			m_nIconBorderLength = 144;

		// 保证图片边长为偶数
		if( m_nIconBorderLength % 2 != 0 )
			m_nIconBorderLength--;

		layout.addView( m_GridView );

		// 将界面与dialog绑定
		this.setContentView( layout );

		// 设置dialog的显示位置为下沿
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);

        // The dismiss listener removes any pending post of m_work, which is what stops the
        // polling.
        m_h.postDelayed(m_work, 1000);

        // 设置OnDismiss事件
        setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				m_h.removeCallbacks(m_work);
			}
		});
	}

	@Override
	public void show()
	{
		super.show();
	}

	/**
	 * Cell count comes from the filtered list. getItem and getItemId return fixed values, and the
	 * click handler reads the list by position instead.
	 */
	private final class MyAdapter extends BaseAdapter {

		// 获得项数量
		public int getCount() {
			return m_desc.listShowApp.size();
		}

		// 获得项
		public Object getItem( int position ) {
			return null;
		}

		// 获得项id
		public long getItemId( int position ) {
			return 0;
		}

		// 获取view
		public View getView( int position, View convertView, ViewGroup parent ) {

			// Cells are built once and reused through convertView. The ids set on the icon and
			// label let the reuse path find them again.
			if( convertView == null )
			{
				Context ctx = getContext();

				LinearLayout item = new LinearLayout( ctx );
				item.setOrientation( LinearLayout.VERTICAL );
				int padding = (int)(10*m_fDensity);
				item.setPadding( padding, padding, padding, padding );
				item.setGravity( Gravity.CENTER );

				ImageView icon = new ImageView( ctx );
				item.addView( icon );
				icon.setLayoutParams( new LinearLayout.LayoutParams( m_nIconBorderLength, m_nIconBorderLength ) );
				icon.setId( R.id.imgAppIcon );

				TextView tv = new TextView( ctx );
				item.addView( tv );
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin		= (int)(5*m_fDensity);
				tv.setLayoutParams( params );
				tv.setTextColor( m_desc.nIconNameColor==-1 ? 0xff707070:m_desc.nIconNameColor );
				tv.setTextSize( 16 );
				tv.setId( R.id.tvAppName );

				convertView = item;
			}

			ShareItem info = m_desc.listShowApp.get( position );

			// A resource id takes precedence. Otherwise the filtered drawable is used, as the view
			// background on API 16 and above and as image content below that.
			if(info.nImageResID != -1){
				((ImageView)convertView.findViewById( R.id.imgAppIcon )).setImageResource( info.nImageResID );
			}
			else{
				if(Build.VERSION.SDK_INT >= 16){
					((ImageView)convertView.findViewById( R.id.imgAppIcon )).setBackground(info.drawable);
				}else{
					((ImageView)convertView.findViewById( R.id.imgAppIcon )).setImageDrawable(info.drawable);
				}
			}

			View v = convertView.findViewById( R.id.tvAppName );
			((TextView)v).setText( info.strAppKey );

			return convertView;
		}
	}

	/**
	 * This is a non-static inner class, so it must be created through a dialog instance. Its two
	 * hook methods are empty until a subclass overrides them.
	 */
	public class ShareClickCallBack implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Context context = getContext();

			final ShareItem shareitem = m_desc.listShowApp.get(position);

			// A non-empty package name is checked again against installed packages at tap time. A
			// miss calls onAppNoInstall and sends nothing.
			if(!shareitem.strPackageName.isEmpty() && !isAvilible(getContext(),shareitem.strPackageName)){
				onAppNoInstall(shareitem.strPackageName, shareitem.strAppKey);
				return;
			}

			// For this specific activity name, a multi-item image send goes straight to that
			// component. The image list is empty when no path is set, and the text travels in a
			// "Kdescription" extra instead of EXTRA_TEXT.
			if(shareitem.strActivityName.compareTo("com.tencent.mm.ui.tools.ShareToTimeLineUI") == 0){
				Intent intent=new Intent();
				ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
				intent.setComponent(comp);
				intent.setAction("android.intent.action.SEND_MULTIPLE");
				intent.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				if (!TextUtils.isEmpty(m_desc.strImage)) {
					Uri uri = Uri.fromFile(new File(m_desc.strImage));
					imageUris.add(uri);
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				intent.putExtra("Kdescription",m_desc.strMsgText);
				// The hook runs before startActivity, so it fires even if the launch throws.
				onItemAfterClick(shareitem.strPackageName, shareitem.strAppKey);
				context.startActivity(intent);
			}else{
				// The image type is used only when the path names an existing regular file;
				// otherwise the share falls back to plain text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				if (TextUtils.isEmpty(m_desc.strImage)) {
					intent.setType("text/plain");
				} else {
					File file = new File(m_desc.strImage);
					if (file.exists() && file.isFile()) {
						intent.setType("image/*");
						Uri uri = Uri.fromFile(file);
						intent.putExtra(Intent.EXTRA_STREAM, uri);
					} else {
						intent.setType("text/plain");
					}
				}

				// For this image-share activity with an image path, the message goes in
				// "Kdescription". Every other case gets the standard subject and text extras.
				if(!TextUtils.isEmpty(m_desc.strImage) && shareitem.strActivityName.compareTo("com.tencent.mm.ui.tools.ShareImgUI") == 0){
					intent.putExtra("Kdescription",m_desc.strMsgText);
				}else{
					intent.putExtra(Intent.EXTRA_SUBJECT, m_desc.strMsgTitle);
					intent.putExtra(Intent.EXTRA_TEXT, m_desc.strMsgText);
				}

				// FLAG_ACTIVITY_NEW_TASK allows startActivity from the dialog's context, which
				// need not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(!shareitem.strPackageName.isEmpty()){
					intent.setComponent(new ComponentName(shareitem.strPackageName,shareitem.strActivityName));
					onItemAfterClick(shareitem.strPackageName, shareitem.strAppKey);
					context.startActivity(intent);
				}else{
					onItemAfterClick(shareitem.strPackageName, shareitem.strAppKey);
					context.startActivity(Intent.createChooser(intent, m_desc.strMsgTitle));
				}
			}
		}

		/**
		 * A linear scan over all installed packages on every tap, matching names
		 * case-insensitively.
		 */
		private boolean isAvilible(Context context, String packageName){
			//获取packagemanager
			final PackageManager packageManager = context.getPackageManager();
			//获取所有已安装程序的包信息
			List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
			//从pinfo中将包名逐一取出比较
			for(int i = 0; i < pinfo.size(); i++){
				String pn = pinfo.get(i).packageName;
				if(pn.equalsIgnoreCase(packageName)){
					return true;
				}
			}
			return false;
		}

		public void onItemAfterClick(final String strPackageName, final String strAppKey){
		}
		public void onAppNoInstall(final String strPackageName, final String strAppKey){
		}
	}

	////
	// 功能：	返回屏幕方向(0: 竖屏, 1: 横屏)
	////
	public int getScreenOrientation()
	{
		Point pt = new Point();
		// getSize gives the display size seen by the app window. For example, 1080x1920 returns 0
		// and 1920x1080 returns 1.
		this.getWindow().getWindowManager().getDefaultDisplay().getSize(pt);

		int width = pt.x;
		int height = pt.y;

		int orientation = (width <= height) ? 0:1;

		return orientation;
	}

    /**
     * An item with an activity name is kept only if its package name exactly matches an installed
     * package, and it gets that package's icon. An item without one is kept with this app's icon.
     * A NameNotFoundException silently drops the item. The returned list holds the same ShareItem
     * objects, whose drawable field is overwritten; empty input yields an empty list.
     */
    private ArrayList<ShareItem> FilterShareItem(List<ShareItem> listShareItem){
        Context context = getContext();
        String strSelfPackageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> listAppPackageInfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        ArrayList<NetSocietyShare.ShareItem> list = new ArrayList<NetSocietyShare.ShareItem>();
        Iterator<NetSocietyShare.ShareItem> it = listShareItem.iterator();
        while(it.hasNext()){
            NetSocietyShare.ShareItem shareItem = null;
            NetSocietyShare.ShareItem TmpShareItem = it.next();
            try{
                if(!TextUtils.isEmpty(TmpShareItem.strActivityName)){
                    Iterator<PackageInfo> it2 = listAppPackageInfo.iterator();
                    while(it2.hasNext()){
                        PackageInfo packageInfo = it2.next();
                        if(packageInfo.packageName.compareTo(TmpShareItem.strPackageName) == 0){
                            shareItem = TmpShareItem;
                            shareItem.drawable = pm.getApplicationInfo(packageInfo.packageName,0).loadIcon(pm);
                            break;
                        }
                    }

                }else{
                    shareItem = TmpShareItem;
                    shareItem.drawable = pm.getApplicationInfo(strSelfPackageName,0).loadIcon(pm);
                }
            }catch(PackageManager.NameNotFoundException e){;}
            if(shareItem != null){
                list.add(shareItem);
            }
        }
        return list;
    }

}
