/*
 * Hosts five tab fragments in one container and switches between them by hiding and showing,
 * driven by the bottom RadioGroup. currentTag names the visible fragment; it is saved across
 * recreation and read back in onCreate. The Favorites and My tabs require login: when logged out
 * they start LoginActivity for a result, and onActivityResult puts the radio selection back or
 * moves it to My. A left sliding menu shows the user's name and avatar or a login button. Three
 * broadcast receivers refresh it on login or avatar change and toggle it open or closed. Two Back
 * presses within 2000 ms end the process.
 */
package com.elmelor.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elmelor.app.R;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.api.FragmentTagContracts;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppManager;
import com.elmelor.app.model.LoginSession;
import com.elmelor.app.widget.PengRadioButton;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, View.OnTouchListener{

    /**
     * Bundle key holding currentTag, written in onSaveInstanceState and read in onCreate when the
     * activity is recreated.
     */
    private static final String FRAGMENT_TAG_KEY="FRAGMENT_TAG_KEY";
    /**
     * Request code that onActivityResult uses to set the bottom tabs again after the login screen
     * returns.
     */
    private static final int LOGIN_REQEUST_CODE=4873;
    /**
     * A result under this code opens the login screen again under LOGIN_REQEUST_CODE.
     */
    private static final int SETTING_REQEUST_CODE=4535;

    // 判断Activity是否在前台
    public static boolean isForeground = false;

    /**
     * Toggles the menu on each SlidingMenuAction broadcast: it closes the menu if it is showing
     * and opens it if it is not.
     */
    public class SlidingMenuBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
             //点击显示菜单按钮的时候切换
             if(slidingMenu.isMenuShowing()){
                   slidingMenu.showContent();
             }else{
            	 slidingMenu.showMenu();
             }
        }
    }
    
    /**
     * Refreshes the menu header from the stored session after a login: it shows the name and
     * mobile, hides the login button, and loads the avatar only when its path is non-empty.
     */
    public class LoginSuccessBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	LoginSession loginSession=MainActivity.this.appContext.getLoginSession();
        	txt_login_userinfo.setText(loginSession.getUser().getNick_name()+"\n"+loginSession.getUser().getMobile());
        	btn_login_action.setVisibility(View.GONE);
        	txt_login_userinfo.setVisibility(View.VISIBLE);
        	if(loginSession.getUser().getAvatar()!=null&&loginSession.getUser().getAvatar().length()>0){
        		ImageLoader.getInstance().displayImage("http://c.media-host.example"+loginSession.getUser().getAvatar(),
 				       	   img_leftmenu_userphoto,options);
        	}
        }
   }
    
    /**
     * Does the same header refresh as the login receiver, but is triggered by the avatar-change
     * broadcast.
     */
    public class ChangePhotoSuccessBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	LoginSession loginSession=MainActivity.this.appContext.getLoginSession();
        	txt_login_userinfo.setText(loginSession.getUser().getNick_name()+"\n"+loginSession.getUser().getMobile());
        	btn_login_action.setVisibility(View.GONE);
        	txt_login_userinfo.setVisibility(View.VISIBLE);
        	if(loginSession.getUser().getAvatar()!=null&&loginSession.getUser().getAvatar().length()>0){
        		ImageLoader.getInstance().displayImage("http://c.media-host.example"+loginSession.getUser().getAvatar(),
 				       	   img_leftmenu_userphoto,options);
        	}
        }
   }

    /**
     * The receivers are kept in fields so that onDestroy unregisters the same instances that
     * onCreate registered.
     */
    SlidingMenuBroadCast slidingMenuBroadCast;
    LoginSuccessBroadCast loginSuccessBroadCast;
    ChangePhotoSuccessBroadCast changePhotoSuccessBroadCast;
    // 左侧菜单
    ImageView img_leftmenu_userphoto;
    TextView txt_login_userinfo;
	Button btn_login_action;
	TextView txt_leftmenu_mycode;
	TextView txt_leftmenu_favorites;
	TextView txt_leftmenu_sign;
	TextView txt_leftmenu_myorder;
	TextView txt_leftmenu_scan;
    TextView txt_leftmenu_about;
    TextView txt_leftmenu_feedback;
    TextView txt_leftmenu_set;
	
	/**
	 * Built in onCreate before initLeftMenu runs, because the menu setup and both receivers pass
	 * it to ImageLoader.
	 */
	private DisplayImageOptions options;
	
    //用户session
    private  AppContext appContext;
    
    //左侧的侧滑菜单
    SlidingMenu slidingMenu;
    
    // Fragment管理器
    private FragmentManager fragmentManager;
   
    // 当前的Fragment的Tag
    private String currentTag;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        appContext=(AppContext)getApplicationContext();
        
        AppManager.getAppManager().addActivity(this);
        
        // 初始化管理器
        fragmentManager = getSupportFragmentManager();
        
        //分别为ImageView指定各自的加载器 
       	options = new DisplayImageOptions.Builder() .showImageOnLoading(R.drawable.loadtip)
       									   .displayer(new FadeInBitmapDisplayer(100)) 
       									   .build();

        // 初始化默认页面
        if (savedInstanceState == null) {
            // On a fresh start all five fragments are added in one transaction, with every tab
            // except Home hidden. Switching tabs then only toggles visibility, and each fragment
            // keeps its state.
            if (findViewById(R.id.main_fragment_content) != null) {
                // 创建一个事务
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // 创建一个Fragment
                HomeFragment homeFragment = new HomeFragment();
                // 添加到事务
                transaction.add(R.id.main_fragment_content, homeFragment, FragmentTagContracts.HOME_TAG);
                // 记录当前Fragment的TAG
                currentTag = FragmentTagContracts.HOME_TAG;
                
                
                MainPushFragment mainPushFragment = new MainPushFragment();
                // 添加到事务
                transaction.add(R.id.main_fragment_content, mainPushFragment, FragmentTagContracts.MAINPUSH_TAG).hide(mainPushFragment);
                
                
                AllProductFragment allProductFragment = new AllProductFragment();
                // 添加到事务
                transaction.add(R.id.main_fragment_content, allProductFragment, FragmentTagContracts.ALLPRODUCT_TAG).hide(allProductFragment);
                
                
                FavoritesFragment favoritesFragment = new FavoritesFragment();
                // 添加到事务
                transaction.add(R.id.main_fragment_content, favoritesFragment, FragmentTagContracts.FAVORITES_TAG).hide(favoritesFragment);
                
                MyFragment myFragment= new MyFragment();
                // 添加到事务
                transaction.add(R.id.main_fragment_content, myFragment, FragmentTagContracts.MY_TAG).hide(myFragment);
                
                
                // 事务提交
                transaction.commit();
                
            }
        } 
        else {
            // 恢复保存的数据
            currentTag = savedInstanceState.getString(FRAGMENT_TAG_KEY);
            // The FragmentManager recreates the fragments with their tags but not their hidden
            // state, so the others are hidden again and the one that was visible is shown.
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
            // 恢复Fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Every tag other than currentTag is hidden, so exactly one fragment is visible after
            // the restore.
            for (String tag : new String[] { FragmentTagContracts.HOME_TAG, FragmentTagContracts.MAINPUSH_TAG,
                    FragmentTagContracts.ALLPRODUCT_TAG, FragmentTagContracts.FAVORITES_TAG, FragmentTagContracts.MY_TAG }) {
                if (!tag.equals(currentTag)) transaction.hide(fragmentManager.findFragmentByTag(tag));
            }
            transaction.show(currentFragment).disallowAddToBackStack().commit();
        }
        //获取底部的bottom切换开关
        RadioGroup rdoTabGroup=(RadioGroup) findViewById(R.id.tab_menu);
        rdoTabGroup.setOnCheckedChangeListener(this);
        
        //获取底部开关之后，再给gp的所有子RadioButton增加OnTouchListener事件
        int count = rdoTabGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            
        	   // Each child is cast to RadioButton, so the group may contain only RadioButtons or
        	   // this throws ClassCastException.
        	   RadioButton radioButton=(RadioButton) rdoTabGroup.getChildAt(i);
               radioButton.setOnTouchListener(this);
        }
        
        // Integer arithmetic divides before multiplying: a width of 1080 gives 360*2=720, and 1081
        // also gives 720.
        int leftMenuWidth = getScreenWidth() / 3*2;
        slidingMenu=new SlidingMenu(this); 
        //设置滑动的方向是向左还是两边都是左
        slidingMenu.setMode(SlidingMenu.LEFT);
        // 设置触摸屏幕的模式
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // 设置菜单的样式
        slidingMenu.setMenu(R.layout.left_menu);
        slidingMenu.setBehindWidth(leftMenuWidth);//菜单显示部分所占的宽度自动，这样可以实现菜单栏的部分效果
        //用activity初始化这个侧滑菜单栏
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        //初始化左侧的菜单栏
        initLeftMenu();
        
        //注册接收左侧菜单栏开关的广播
        this.slidingMenuBroadCast=new SlidingMenuBroadCast();
        // Each receiver registered here has a matching unregisterReceiver call in onDestroy.
        IntentFilter filter=new IntentFilter();
        filter.addAction(DataContracts.SlidingMenuAction);
        this.registerReceiver(this.slidingMenuBroadCast, filter);
        //注册登录成功时的广播
        this.loginSuccessBroadCast=new LoginSuccessBroadCast();
        IntentFilter filterLoginSuccess=new IntentFilter();
        filterLoginSuccess.addAction(DataContracts.LoginSuccessAction);
        this.registerReceiver(this.loginSuccessBroadCast, filterLoginSuccess);
        //注册修改头像的广播
        this.changePhotoSuccessBroadCast=new ChangePhotoSuccessBroadCast();
        IntentFilter filterChangePhotoSuccess=new IntentFilter();
        filterChangePhotoSuccess.addAction(DataContracts.ChangePhotoSuccessAction);
        this.registerReceiver(this.changePhotoSuccessBroadCast, filterChangePhotoSuccess);
     }
    
    /**
     * Looks the menu views up through slidingMenu, where the left_menu layout was placed by
     * setMenu, so it must run after setMenu.
     */
    private void initLeftMenu(){
    	img_leftmenu_userphoto=(ImageView)slidingMenu.findViewById(R.id.img_leftmenu_userphoto);
    	txt_login_userinfo=(TextView)slidingMenu.findViewById(R.id.txt_login_user);
    	txt_leftmenu_mycode=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_mycode);
    	txt_leftmenu_favorites=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_favorites);
    	txt_leftmenu_sign=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_sign);
    	txt_leftmenu_myorder=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_myorder);
    	txt_leftmenu_scan=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_scan);
        txt_leftmenu_about=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_about);
        txt_leftmenu_feedback=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_feedback);
        txt_leftmenu_set=(TextView)slidingMenu.findViewById(R.id.txt_leftmenu_set);
        
    	txt_login_userinfo=(TextView)slidingMenu.findViewById(R.id.txt_login_user);
    	btn_login_action=(Button)slidingMenu.findViewById(R.id.btn_login_action);
    	// Reflects the login state only at creation; a later login updates the header through
    	// LoginSuccessBroadCast.
    	if(appContext.isLogin()){
    		LoginSession loginSession=appContext.getLoginSession();
        	txt_login_userinfo.setText(loginSession.getUser().getNick_name()+"\n"+loginSession.getUser().getMobile());
        	btn_login_action.setVisibility(View.GONE);
        	txt_login_userinfo.setVisibility(View.VISIBLE);
        	if(loginSession.getUser().getAvatar()!=null&&loginSession.getUser().getAvatar().length()>0){
        		ImageLoader.getInstance().displayImage("http://c.media-host.example"+loginSession.getUser().getAvatar(),
 				       	   img_leftmenu_userphoto,options);
        	}
    	}else{
    		txt_login_userinfo.setVisibility(View.GONE);
    		btn_login_action.setVisibility(View.VISIBLE);
    	}
    	btn_login_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//显示登录界面
				UIHelper.showLogin(v.getContext());
			}
		});
    	txt_leftmenu_mycode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMyCode(v.getContext());
			}
		});
    	txt_leftmenu_sign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMySign(v.getContext());
			}
		});
    	txt_leftmenu_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showAbout(v.getContext());
			}
		});
    	txt_leftmenu_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showFeedback(v.getContext());
			}
		});
    	txt_leftmenu_myorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMyOrder(v.getContext());
			}
		});
    	// Checking the Favorites radio fires onCheckedChanged, so the login check there also
    	// applies to this menu entry.
    	txt_leftmenu_favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showContent();
				PengRadioButton rdoFavorites=(PengRadioButton) findViewById(R.id.rdo_tab_menu_favorites);
				rdoFavorites.setChecked(true);
			}
		});
    	// Moves to the My tab the same way, so a logged-out user is sent to login.
    	txt_leftmenu_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.showContent();
				PengRadioButton rdoMy=(PengRadioButton)findViewById(R.id.rdo_tab_menu_my);
				rdoMy.setChecked(true);
			}
		});
    	txt_leftmenu_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showCapture(v.getContext());
			}
		});
    }

    /**
     * Time of the last Back press that showed the exit tip. It starts at 0, so the first press
     * always shows the tip.
     */
    private long exitTime = 0;
	
	/**判断返回键 是否要退出**/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isDown=false;
		
		// Example: a press at t=10000 with exitTime 0 shows the tip and records 10000; a second
		// press at t=11500 (1500 ms later) exits. The first press returns without calling super,
		// so it does not close the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			//退出应用程序
			if((System.currentTimeMillis()-exitTime) > 2000){  
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.back_close_app), Toast.LENGTH_SHORT).show();                                
				exitTime = System.currentTimeMillis();   
				return isDown;
			}
			else{
				this.finish();
				// Ends the whole process after finishing, rather than only this activity.
				System.exit(0);
			}
		}

		// Keys other than Back reach here and get the default handling.
		if(!isDown){
			isDown=super.onKeyDown(keyCode, event);
		}
		
		return isDown;
	}
	
	/**
	 * Finds the fragment for the checked tab by its tag. For Favorites or My without a login it
	 * starts the login screen and returns early, so currentTag and the visible fragment stay
	 * unchanged while the new radio is already checked.
	 */
	@Override  
    public void onCheckedChanged(RadioGroup group, int checkedId) { 
		Fragment fragment=null;
	    switch (checkedId){
            case R.id.rdo_tab_menu_home:
            	fragment=fragmentManager.findFragmentByTag(FragmentTagContracts.HOME_TAG);
                break;
            case R.id.rdo_tab_menu_mainpush:
            	fragment=fragmentManager.findFragmentByTag(FragmentTagContracts.MAINPUSH_TAG);
                break;
            case R.id.rdo_tab_menu_allproduct:
            	fragment=fragmentManager.findFragmentByTag(FragmentTagContracts.ALLPRODUCT_TAG);
                break;
            case R.id.rdo_tab_menu_favorites:
            	if(!appContext.isLogin()){
            		startActivityForResult(new Intent(getApplicationContext(),LoginActivity.class),LOGIN_REQEUST_CODE);
            		return;
            	}
            	fragment=fragmentManager.findFragmentByTag(FragmentTagContracts.FAVORITES_TAG);
                break;
            case R.id.rdo_tab_menu_my:
            	if(!appContext.isLogin()){
            		startActivityForResult(new Intent(getApplicationContext(),LoginActivity.class),LOGIN_REQEUST_CODE);
            		return;
            	}
            	fragment=fragmentManager.findFragmentByTag(FragmentTagContracts.MY_TAG);
                break;
            default:
            	fragment=fragmentManager.findFragmentByTag(FragmentTagContracts.HOME_TAG);
                break;
        } 
	    
	    // Hides the old fragment and shows the new one in two separate commits. currentTag then
	    // becomes the new tag, which onActivityResult and onSaveInstanceState rely on.
	    Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
        // 创建事务，隐藏当前的Fragment
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(currentFragment).disallowAddToBackStack().commit();
        transaction= fragmentManager.beginTransaction();
        // 显示Fragment
        transaction.show(fragment).disallowAddToBackStack().commit();
        currentTag = fragment.getTag();
    }
	
	 @Override
	 protected void onSaveInstanceState(Bundle outState) {
	        // Stored before super so the visible tab survives recreation; onCreate reads it back
	        // to choose what to show.
	        outState.putString(FRAGMENT_TAG_KEY, currentTag);
	        super.onSaveInstanceState(outState);
	 }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the radio buttons still handle clicks
		// normally.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==LOGIN_REQEUST_CODE){
			//如果登录失败
            RadioButton rdoCurrent;
            //需要把这个Bootom的menu切换到对应的事情上去
            if(resultCode==RESULT_CANCELED){
            	// After a cancelled login, the radio for the fragment still on screen is checked
            	// again. Example: Home is shown, Favorites is tapped while logged out, login is
            	// cancelled, and Home is checked again. A currentTag of MY_TAG falls to the Home
            	// radio.
            	switch (currentTag){
                case FragmentTagContracts.HOME_TAG:
                	rdoCurrent=(RadioButton) findViewById(R.id.rdo_tab_menu_home);
                	break;
                case FragmentTagContracts.MAINPUSH_TAG:
                	rdoCurrent=(RadioButton) findViewById(R.id.rdo_tab_menu_mainpush);
                	break;
                case FragmentTagContracts.ALLPRODUCT_TAG:
                	rdoCurrent=(RadioButton) findViewById(R.id.rdo_tab_menu_allproduct);
                	break;
                case FragmentTagContracts.FAVORITES_TAG:
                	rdoCurrent=(RadioButton) findViewById(R.id.rdo_tab_menu_favorites);
                	break;
                default:
                	rdoCurrent=(RadioButton) findViewById(R.id.rdo_tab_menu_home);
                	break;
            	}
            	
            	if(rdoCurrent!=null){
            		rdoCurrent.setChecked(true);
            	}
            }
            //写入到My的界面上
            else if(resultCode==RESULT_OK){
            	//更新底部的菜单
            	rdoCurrent=(RadioButton) findViewById(R.id.rdo_tab_menu_my);
            	// A tick that is already there fires no change, so My is shown here.
            	if(rdoCurrent.isChecked()) onCheckedChanged(null, R.id.rdo_tab_menu_my);
            	// Checking My fires onCheckedChanged, and the user is now logged in, so the My
            	// fragment is shown.
            	rdoCurrent.setChecked(true);
            }
		}
		else if(requestCode==SETTING_REQEUST_CODE){
			// The login screen is started under LOGIN_REQEUST_CODE, so its result goes through the
			// branch above.
			Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
			startActivityForResult(intent,LOGIN_REQEUST_CODE);
		}
	}

	@Override
	protected void onResume() {
		// Public static flag that other code can read to tell whether this activity is in the
		// foreground.
		isForeground = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters all three receivers registered in onCreate, so none outlives the activity.
		this.unregisterReceiver(this.slidingMenuBroadCast);
		this.unregisterReceiver(this.loginSuccessBroadCast);
		this.unregisterReceiver(this.changePhotoSuccessBroadCast);
		super.onDestroy();
	}
	
	  /**
     * 获取屏幕宽度
     */
    @SuppressWarnings("deprecation")
    private int getScreenWidth() {

        WindowManager wm = this.getWindowManager();

        // Reads the default display's width in pixels through the deprecated Display.getWidth;
        // onCreate uses it for the menu width.
        int width = wm.getDefaultDisplay().getWidth();//获取屏幕分辨率宽度

        return width;
    }
}
