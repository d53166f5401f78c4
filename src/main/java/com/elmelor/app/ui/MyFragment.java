/*
 * Profile tab that shows the logged-in user's nickname, signature and avatar, lets the user change
 * them, opens the address, code and cart screens, and logs out. onCreateView inflates the layout,
 * wires listeners in init, fills the views from the login session in init_userinfo, and registers
 * a receiver that refills them on each login broadcast. Text edits go through a dialog and then
 * set_userinfo, which calls the server on a worker thread and reports through a Handler. An avatar
 * change writes one fixed file on external storage. It runs either pick-and-crop or
 * camera-then-crop through onActivityResult, then uploads the result.
 */
package com.elmelor.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmelor.app.R;
import com.elmelor.app.api.DataContracts;
import com.elmelor.app.common.UIHelper;
import com.elmelor.app.main.AppContext;
import com.elmelor.app.main.AppException;
import com.elmelor.app.main.AppManager;
import com.elmelor.app.model.LoginSession;
import com.elmelor.app.model.ResultBean;
import com.elmelor.app.widget.BottomPushPopupWindow;
import com.elmelor.app.widget.CustomDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MyFragment extends Fragment {
	/**
	 * Root view from onCreateView. init looks up every child view in it, so it must be inflated
	 * before init runs.
	 */
	private View mView;
	private DisplayImageOptions options; 
	/**
	 * Host activity captured in onCreateView. It is used to register and unregister the receiver,
	 * send broadcasts and inflate the popup.
	 */
	private Activity context;
	private AppContext appContext;
	LoginSuccessBroadCast loginSuccessBroadCast;
	TextView txt_cart;
	TextView txt_myaddress;
	TextView txt_mycode;
	TextView txt_my_nickname;
	TextView txt_my_autograph;
	private ImageView imagePhotoView;
	TextView txt_photo_edit;
	Button btn_logout_action;
	/**
	 * These are request codes. PIC_FROM_LOCALPHOTO also covers the crop that follows a camera
	 * shot, so every crop result arrives under 0.
	 */
	private final int PIC_FROM_CAMERA = 1;
	private final int PIC_FROM_LOCALPHOTO = 0;
	/**
	 * Uri of the shared upload file. It is set in doHandlerPhoto and read by the crop and camera
	 * intents and by onActivityResult.
	 */
	private Uri photoUri;
	
	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);        
	}

	@Override        
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		context = this.getActivity();
		
		// Shows a placeholder while loading and fades the avatar in over 100 ms.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loadtip)
		.displayer(new FadeInBitmapDisplayer(100)).build();
		
		mView = inflater.inflate(R.layout.my_activity, container, false);
		appContext = (AppContext)getActivity().getApplicationContext();
		// init must come first because init_userinfo writes into the views it looks up.
		init();
		init_userinfo();
		
		loginSuccessBroadCast = new LoginSuccessBroadCast();
        IntentFilter filterLoginSuccess = new IntentFilter();               
        filterLoginSuccess.addAction(DataContracts.LoginSuccessAction);       
        // Registered on the host activity and paired with unregisterReceiver in onDestroyView.
        context.registerReceiver(loginSuccessBroadCast, filterLoginSuccess);
		
		return mView;
	}
	
	protected void init() {
		txt_cart = (TextView)mView.findViewById(R.id.txt_cart);
		txt_myaddress = (TextView)mView.findViewById(R.id.txt_myaddress);
		txt_mycode = (TextView)mView.findViewById(R.id.txt_mycode);
		txt_my_nickname = (TextView)mView.findViewById(R.id.txt_my_nickname);
		txt_my_autograph = (TextView)mView.findViewById(R.id.txt_my_autograph);
		imagePhotoView = (ImageView)mView.findViewById(R.id.img_my_photo);
		txt_photo_edit = (TextView)mView.findViewById(R.id.txt_photo_edit);
		btn_logout_action = (Button)mView.findViewById(R.id.btn_logout_action);
		
		btn_logout_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}			
		});
		
		txt_photo_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoEditPopupWindow pw = new PhotoEditPopupWindow(v.getContext());
				// The popup is shown over the host activity, and its gallery and camera buttons
				// lead to doHandlerPhoto.
				pw.show(MyFragment.this.context);
			}
		});
		
		txt_my_nickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change_my_nickname();
			}
		});
		
		txt_my_autograph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change_my_autograph();
			}
		});
		
		txt_myaddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMyAddress(v.getContext());
			}			
		});
		txt_mycode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMyCode(v.getContext());
			}			
		});
		txt_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showCart(v.getContext());
			}			
		});
	}
	
	private void change_my_nickname() {
		final EditText inputText = new EditText(getActivity());  
		LoginSession loginSession = appContext.getLoginSession();
		// Prefills the dialog only with a non-empty stored nickname. Otherwise the hint shows.
		if (loginSession != null && loginSession.getUser() != null && loginSession.getUser().getNick_name() != null && loginSession.getUser().getNick_name().length() > 0) {
			inputText.setText(loginSession.getUser().getNick_name());
		}
		LinearLayout.LayoutParams viewLayoutParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// setMargins takes raw pixels, here 10 on each side.
		viewLayoutParams.setMargins(10, 10, 10, 10);
		inputText.setLayoutParams(viewLayoutParams);
		inputText.setHint("昵称");
		inputText.setBackgroundColor(Color.TRANSPARENT);
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setContentView(inputText);
		builder.setTitle("请设置您的昵称");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The label and the local property change at once, before the server answers.
				// set_userinfo then gets the new nickname with an empty signature and a null
				// photo.
				txt_my_nickname.setText(inputText.getText().toString());
				appContext.setProperty("User.NickName", inputText.getText().toString());
				set_userinfo(inputText.getText().toString(), "", null);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void change_my_autograph() {
		final EditText inputText = new EditText(getActivity());
		LoginSession loginSession = appContext.getLoginSession();
		// Same prefill rule as the nickname dialog, applied to the stored signature.
		if (loginSession != null && loginSession.getUser() != null && loginSession.getUser().getAutograph() != null && loginSession.getUser().getAutograph().length() > 0) {
			inputText.setText(loginSession.getUser().getAutograph());
		}
		LinearLayout.LayoutParams viewLayoutParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  
				ViewGroup.LayoutParams.WRAP_CONTENT);
		viewLayoutParams.setMargins(10, 10, 10, 10);
		inputText.setLayoutParams(viewLayoutParams);
		inputText.setHint("个性签名");
		inputText.setBackgroundColor(Color.TRANSPARENT);
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setContentView(inputText);
		builder.setTitle("请设置您的个性签名");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Mirrors the nickname flow: label and property first, then set_userinfo with an
				// empty nickname and a null photo.
				txt_my_autograph.setText(inputText.getText().toString());
				appContext.setProperty("User.Autograph", inputText.getText().toString());
				set_userinfo("", inputText.getText().toString(), null);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	private void logout() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage("您确定要退出代字行吗？");
		builder.setTitle("退出提醒");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Login info is cleared first. Then every activity the AppManager tracks is
				// finished, and the process ends with System.exit(0).
				appContext.cleanLoginInfo();
				AppManager.getAppManager().finishAllActivity();
				System.exit(0);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	@Override  
    public void onResume() {  
        super.onResume();
    }
	
	public void onDestroyView() {  
        // Removes the receiver registered in onCreateView each time the view is torn down, so a
        // recreated view registers a fresh one rather than a second copy.
        context.unregisterReceiver(loginSuccessBroadCast); 
        super.onDestroyView();  
    }
	
	/**
	 * Refreshes the profile views on each login-success broadcast. As in init_userinfo, only
	 * fields with non-empty session values are overwritten.
	 */
	public class LoginSuccessBroadCast extends BroadcastReceiver { 
        public void onReceive(Context context, Intent intent) {        	
        	init_userinfo();
        }
    }
	
	
	
	/**
	 * Bottom popup with gallery, camera and cancel choices. It carries no data, hence the Void
	 * type and the null passed to the superclass.
	 */
	public class PhotoEditPopupWindow extends BottomPushPopupWindow<Void> {

        public PhotoEditPopupWindow(Context context) {
            super(context, null);
        }

        @Override
        protected View generateCustomView(Void data) {
            // Inflated with the fragment's host activity, not with the context given to the
            // constructor.
            View root = View.inflate(context, R.layout.popup_edit_photo, null);
            View localView = root.findViewById(R.id.local);
            localView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is dismissed first, then the gallery flow starts.
					dismiss();
					doHandlerPhoto(PIC_FROM_LOCALPHOTO);
				}
			});
            View cameraView = root.findViewById(R.id.camera);
            cameraView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					doHandlerPhoto(PIC_FROM_CAMERA);
				}
			});
            View cancelView = root.findViewById(R.id.cancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
            return root;
        }
    }
	
	/**
	 * Both paths target the same file, upload/upload.jpeg on external storage. The folder and file
	 * are created when missing, and each new choice overwrites the previous image. On an exception
	 * a log line is written, the user is told, and no activity is started.
	 */
	private void doHandlerPhoto(int type) {
		try{
			//保存裁剪后的图片文件
			File pictureFileDir = new File(Environment.getExternalStorageDirectory(), "/upload");
			if(!pictureFileDir.exists()){
				pictureFileDir.mkdirs();
			}
			File picFile = new File(pictureFileDir, "upload.jpeg");
			if(!picFile.exists()){
				picFile.createNewFile();	
			}
			// photoUri is set before any activity starts, because the intent extras and
			// onActivityResult both read it.
			photoUri =  Uri.fromFile(picFile);
			if(type == PIC_FROM_LOCALPHOTO) {
				//从相册取图片
				Intent intent = getCropImageIntent();
				startActivityForResult(intent, PIC_FROM_LOCALPHOTO);
			} else {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full image into the shared file, and onActivityResult then
				// crops that same file.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
				startActivityForResult(cameraIntent, PIC_FROM_CAMERA);
			}
		}catch (Exception e) {
			Log.i("HandlerPicError","处理图像时出错");
			UIHelper.ToastMessage(context, "处理图像时出错");
		}

	}
	
	
	/**
	 * Gallery pick that asks the picker to crop in the same step and write the result into
	 * photoUri.
	 */
	public Intent getCropImageIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        setIntentParams(intent);
        return intent;
    }
	
	/**
	 * Crops the camera shot in place, with photoUri as both source and output. It reuses request
	 * code PIC_FROM_LOCALPHOTO, so its result takes the same branch as a gallery crop.
	 */
	private void cropImageUriByTakePhoto() {
    	Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        setIntentParams(intent);
    	startActivityForResult(intent, PIC_FROM_LOCALPHOTO);
	}

	/**
	 * Asks for a square 1:1 crop scaled to 100 by 100 pixels and saved as JPEG into photoUri. With
	 * return-data false the image comes back through the file rather than the result intent, which
	 * is why onActivityResult never reads data.
	 */
	private void setIntentParams(Intent intent){
		intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);		

        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded",true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, shot or crop leaves the avatar as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
	        case PIC_FROM_LOCALPHOTO:
	            try{
	            	if (photoUri != null) {
		            	// Decodes the cropped file. A null bitmap clears the image view.
		            	Bitmap bitmap = decodeUriAsBitmap(photoUri);
		            	imagePhotoView.setImageBitmap(bitmap);
		            	String photo_path = photoUri.getPath();
		            	// The extension is everything after the last dot, so upload.jpeg gives
		            	// jpeg and the stored avatar path becomes /users_photo/ plus the user id
		            	// plus .jpeg.
		            	String photo_ext = photo_path.substring(photo_path.lastIndexOf(".") + 1, photo_path.length());
		            	appContext.setProperty("User.Avatar", "/users_photo/" + appContext.getloginUserId() + "." + photo_ext);
		            	File photoFile = new File(photo_path);
		            	// Uploads the file with an empty nickname and signature.
		            	set_userinfo("", "", photoFile);
		            	Intent intentChangePhotoSuccess = new Intent();
		            	intentChangePhotoSuccess.setAction(DataContracts.ChangePhotoSuccessAction);
		            	// This broadcast goes out at once, before the upload finishes, and
		            	// set_userinfo sends the same action again on success.
		            	context.sendBroadcast(intentChangePhotoSuccess);
	            	}  
	            } catch(Exception e) {
	                e.printStackTrace();
	            }
	            break;
	        case PIC_FROM_CAMERA:
	            try {
	                // A successful shot only starts the crop. The avatar changes when that crop
	                // returns under PIC_FROM_LOCALPHOTO.
	                cropImageUriByTakePhoto();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            break;
        }
    }
	
	/**
	 * Returns null when the uri cannot be opened. BitmapFactory.decodeStream also returns null for
	 * data it cannot decode. The stream is closed after decoding.
	 */
	private  Bitmap decodeUriAsBitmap(Uri uri){
	      Bitmap bitmap = null;
	      try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
	          bitmap = BitmapFactory.decodeStream(in);
	      } catch (IOException e) {
	          e.printStackTrace();
	          return null;
	      }
	      return bitmap;
	}
	
	/**
	 * Each field is written only when its session value is non-empty, so the current text stays
	 * otherwise. The avatar value is a path appended to a fixed host, and ImageLoader loads it
	 * asynchronously into the image view.
	 */
	private void init_userinfo() {
		LoginSession loginSession = appContext.getLoginSession();
		if (loginSession != null && loginSession.getUser() != null) {
			if (loginSession.getUser().getNick_name() != null && loginSession.getUser().getNick_name().length() > 0) {
				txt_my_nickname.setText(loginSession.getUser().getNick_name());
			}
			if (loginSession.getUser().getAutograph() != null && loginSession.getUser().getAutograph().length() > 0) {
				txt_my_autograph.setText(loginSession.getUser().getAutograph());
			}
			if (loginSession.getUser().getAvatar() != null && loginSession.getUser().getAvatar().length() > 0) {
				ImageLoader.getInstance().displayImage("http://avatar-host.example" + loginSession.getUser().getAvatar(), imagePhotoView, options);
			}
		}
	}
	
	/**
	 * Sends the profile update on a new thread and reports through a Handler built on the calling
	 * thread. Code 1 toasts and broadcasts the change action, 0 toasts the server's message from
	 * the ResultBean, and -1 shows a generic error toast.
	 */
	private void set_userinfo(String nickname, String autograph, File photo_file) {
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					UIHelper.ToastMessage(context, "修改成功");
					Intent intentChangePhotoSuccess = new Intent();
					intentChangePhotoSuccess.setAction(DataContracts.ChangePhotoSuccessAction);
					// The same action is sent for nickname and signature changes as well as
					// photos, so any receiver of it hears about every successful edit.
					context.sendBroadcast(intentChangePhotoSuccess);
				}else if(msg.what == 0){
					ResultBean resultBean = (ResultBean)msg.obj;
					UIHelper.ToastMessage(context, resultBean.getMsg());
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(context, "修改出错");
				}
			}
		};
		
		new Thread() {
			public void run() {
				Message msg = new Message();	//用Message传递作为消息
				try {
					AppContext ac = (AppContext)context.getApplicationContext();
					// The three arguments are captured by the thread as effectively final
					// parameters, so each call uploads exactly what it was given.
					ResultBean resultBean =ac.set_userinfo(ac.getloginUserId(), nickname, autograph, photo_file);
					if (resultBean.isSuccess()){
						msg.what = 1;
						msg.obj = resultBean;
					} else {
						msg.what = 0;
						msg.obj = resultBean;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;  
					msg.obj = e;
				}
				// The message is sent after either the result branch or the AppException branch
				// has set its code.
				handler.sendMessage(msg);
			}
		}.start();
	
	}
}
