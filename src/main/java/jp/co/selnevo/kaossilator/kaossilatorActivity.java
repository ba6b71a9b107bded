/*
 * Runs a native engine behind a full-screen view and serves as the Java side of its bridge.
 * onCreate starts the bridge first. It then pushes sample rate, buffer size, language, storage
 * access, folders and version into it as value/name string pairs, and builds the view and two
 * hidden description panels. Native code calls back through callFromNative and callFromNativeByte,
 * with a command code in jniInfo[0] and any text packed one byte per int. UI work is turned into
 * string messages for mHandler, which runs on the thread that created it in onCreate. The static
 * fields m_this and mView let those static callbacks reach the live activity and view.
 */
package jp.co.selnevo.kaossilator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class kaossilatorActivity extends Activity implements
		android.view.View.OnClickListener {
	private Context activitycontext = this;
	/**
	 * Static so the static native callbacks can reach the view. It is replaced each time onCreate
	 * runs.
	 */
	static kaossilatorView mView;
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult matches on this same
	 * value.
	 */
	final int MY_PERMISSIONS_REQUEST_STORAGE_EXTERNAL_WRITE = 257;

	/**
	 * Assigned in onCreate after the view exists. Every static callback that posts to mHandler or
	 * calls an instance method goes through it, so those callbacks assume onCreate has already
	 * run.
	 */
	static kaossilatorActivity m_this;

	/**
	 * Filled by openDescLoop from native data and copied into the loop panel by setLoopDescInner;
	 * null means no data has arrived yet.
	 */
	static String strTitle;
	static String strGenre;
	static String strDesc;

	/**
	 * Filled by openDescSound and shown by setSoundDescInner.
	 */
	static String strSoundName;

	private Thread mLooper;
	private Handler mHandler;

	/**
	 * Kept as strings because setParamInBridge takes strings; on newer systems they come straight
	 * from AudioManager properties.
	 */
	String nativeSampleRate;
	String nativeSampleBufSize;

	public View loopDescView;
	public View soundDescView;

	/**
	 * Name of the file under the app files directory that holds the per-install ID.
	 */
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Process-wide cache of the install ID, so the file is read at most once while it stays set.
	 */
	private static String sID = null;

	static {
		// Loaded in this order when the class is first loaded, so the native methods below are
		// bound before onCreate can call them.
		System.loadLibrary("jansson");
		System.loadLibrary("libpng");
		System.loadLibrary("kaossilator");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Memory figures are only logged here, converted from bytes to whole MB by two divisions
		// by 1024.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		Log.v("MemoryInfo", "memoryInfo.availMem[MB] = " + (int) (memoryInfo.availMem / 1024 / 1024));
		Log.v("MemoryInfo", "memoryInfo.threshold[MB] = " + (int) (memoryInfo.threshold / 1024 / 1024));
		Log.v("MemoryInfo", "memoryInfo.lowMemory = " + memoryInfo.lowMemory);

		// A missing ID file is created with a random UUID, so the ID stays the same across
		// launches of the same install.
		Installation mInstallation = new Installation();
		String installId = mInstallation.id(getApplication());
		// The bridge is set up before any setParamInBridge call below.
		initBridge(getAssets(), getPackageName(), installId);

		//分岐させる
		int sdkVer = android.os.Build.VERSION.SDK_INT;

		// Below API 17 the output rate cannot be queried, so the first rate that AudioRecord
		// accepts is probed instead. If none is accepted, the rate string falls back to 48000,
		// while getMinBufferSize(-1) takes its fallback of 1024.
		if (sdkVer < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			int rate = getMinSupportedSampleRate();
			nativeSampleRate = "" + rate;
			if (rate == -1) {
				nativeSampleRate = "48000"; //とりあえず
			}
			nativeSampleBufSize = "" + getMinBufferSize(rate);
		}
		else {
			// API level 17(android 4.2) 以上で、audo infoが返ってくるようになった。
			AudioManager am2 = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Either property can be null on devices that do not report it, and that null is
			// passed on to the bridge as is.
			nativeSampleRate = am2.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			nativeSampleBufSize = am2.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		}

		setParamInBridge(nativeSampleRate, "sampleRate");
		setParamInBridge(nativeSampleBufSize, "sampleBufSize");
		Log.d("sample", "rate = " + nativeSampleRate + ", buffsize = " + nativeSampleBufSize);

		Locale locale = Locale.getDefault();
		// Only the exact ja_JP default locale selects JP; any other locale, including plain
		// Japanese without a country, selects EN.
		if (locale.equals(Locale.JAPAN)) {
			setParamInBridge("JP", "Language");
		} else {
			setParamInBridge("EN", "Language");
		}
		// Starts as NO, and checkStorageAccess switches it to YES only when access is already held
		// or granted.
		setParamInBridge("NO","externalAccess");

		// this will set "externalAccess" status
		checkStorageAccess(false);

		// APPのファイル保存フォルダ
		File appBaseDir = getFilesDir();
		setParamInBridge(appBaseDir.getAbsolutePath(), "appDocDir");

		//外部ストレージ音楽フォルダ
		File publicMusicDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC);
		// Same folder that checkStorageAccess and onRequestPermissionsResult create once access is
		// available.
		File kaossilatorDir = new File(publicMusicDir.getAbsolutePath() + "/kaossilator");
		setParamInBridge(kaossilatorDir.getAbsolutePath(), "externalPath");


		// バージョン番号取得
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = null;
		// If lookup fails, packageInfo stays null and neither version value is sent.
		try {
			packageInfo = pm.getPackageInfo(
					getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (packageInfo != null) {
			setParamInBridge(packageInfo.versionName, "versionNumber");
			// lastUpdateTime is milliseconds since the epoch, sent as a decimal string.
			setParamInBridge(""+packageInfo.lastUpdateTime, "updateTime");
		}

		mView = new kaossilatorView(getApplication());
		setContentView(mView);

		// m_this is set only after the view exists and has loaded its font.
		mView.loadFontFile();
		m_this = this;

	   // Messages carry a command string in obj. Known commands open links, settings or the two
	   // panels. "openMIDI" does nothing, and any other string is shown as a short toast.
	   mHandler = new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
				if (((String) msg.obj).contentEquals("openMIDI")) {

			   } else if (((String) msg.obj).contentEquals("openHelp")) {
				   open_help();
			   } else if (((String) msg.obj).contentEquals("openFollow")){
				   open_follow();
			   } else if (((String) msg.obj).contentEquals("openSetting")) {
				   openSetting();
			   } else if (((String) msg.obj).contentEquals("descOpen")) {
					// The isShown checks make repeated open or close requests do nothing while a
					// panel is already in that state.
					if (!loopDescView.isShown())
				   {	//開いてなかったら開く
				   		setLoopDescInner();
					   fadeInLoopDesc();
				   }
			   } else if (((String) msg.obj).contentEquals("descClose")) {
				   if (loopDescView.isShown()) {
					   fadeOutLoopDesc();
				   }

			   } else if (((String) msg.obj).contentEquals("descSoundOpen")) {

					if (!soundDescView.isShown())
				   {	//開いてなかったら開く
					   setSoundDescInner();
						fadeInSoundDesc();
				   }
			   } else if (((String) msg.obj).contentEquals("descSoundClose")) {
				   if (soundDescView.isShown()) {
					   fadeOutSoundDesc();
				   }
			   } else {
					Toast.makeText(activitycontext,(String)msg.obj,Toast.LENGTH_SHORT).show();
			   }
		   }
	   };

		// The panels are added on top of the content view after the handler exists; the handler's
		// panel commands use these fields.
		initLoopDescView();
		initSoundDescView();
	}

	/*
	 * 指定サンプリングレートでの最小バッファサイズを返す。
	 * 取得できない場合は1024を返す。
	*/
	private int getMinBufferSize( int rate ) {
		// AudioRecord is queried, not AudioTrack; a non-positive result is treated like an error
		// and replaced by 1024.
		int ret = 0;
		int minMonoBufferSize =
				AudioRecord.getMinBufferSize( rate, AudioFormat.CHANNEL_IN_DEFAULT,
						AudioFormat.ENCODING_DEFAULT);
		if( minMonoBufferSize == AudioRecord.ERROR
				|| minMonoBufferSize == AudioRecord.ERROR_BAD_VALUE
				|| minMonoBufferSize <= 0 ){
			// サンプリングレートが不正な場合は1024を指定
			ret = 1024;
		} else {
			ret = minMonoBufferSize;
		}
		return ret;
	}

	// 候補の中から最初に使えるサンプリングレートを返す。見つからなければ-1
	private int getMinSupportedSampleRate ()
	{
		// Tried in array order, so 48000 wins whenever the device accepts it, before any lower
		// rate.
		int TRY_SAMPLE_RATES[] = {
				48000,
				8000,
				11025,
				16000,
				22050,
				32000,
				37800,
				44056,
				44100,
				47250,
				4800,
				50000,
				50400,
				88200,
				96000,
				176400,
				192000,
				352800,
				2822400,
				5644800
		};

		int min_buff_size = 0;
		int x = 0;
		// Returns at the first rate whose minimum buffer size is positive; for example, if 48000
		// is rejected and 8000 gives 640, the result is 8000.
		for( x = 0; x < TRY_SAMPLE_RATES.length; x++ ){
			min_buff_size = AudioRecord.getMinBufferSize(
					TRY_SAMPLE_RATES[x],
					AudioFormat.CHANNEL_IN_DEFAULT,
					AudioFormat.ENCODING_DEFAULT
			);
			/* get buffersize check　sample rate */
			if (min_buff_size != AudioRecord.ERROR
					&& min_buff_size != AudioRecord.ERROR_BAD_VALUE
					&& min_buff_size > 0 ) {
				return TRY_SAMPLE_RATES[x];
			}
		}
		return -1;
	}

	// 戻り値:  0=拒否or認証済だけど今なら選べる奴 1=拒否してつぎからでるな 2=認証済 3=OSの付随アクション
	public int checkStorageAccess(boolean isOnlyCheck) {
	   int apiVer = android.os.Build.VERSION.SDK_INT;
	   Log.i("??","android api"+apiVer);
	   // From API 23, write access is a runtime permission; below that it is granted at install
	   // and only the folder needs creating.
	   if (apiVer >= Build.VERSION_CODES.M) {
			// WRITE_EXTERNAL_STORAGEの許可を得ているか確認する
			int permission = PermissionChecker.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permission != PackageManager
					.PERMISSION_GRANTED) {

				// パーミッションの説明が必要か確認
				boolean isNeedShowDescription = ActivityCompat
						.shouldShowRequestPermissionRationale(this,
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

				// Only two combinations return without asking: rationale wanted during a full
				// check (0), or no rationale during a check-only call (1). The other two fall
				// through to a request whose answer arrives later in onRequestPermissionsResult,
				// which reports it with answeredPermisson.
				if (isNeedShowDescription && !isOnlyCheck) {
					return 0;
				}
				else if (!isNeedShowDescription && isOnlyCheck) {
					return 1;
				}
				else {
					// The return value 3 tells the caller that a system dialog is now pending.
					ActivityCompat.requestPermissions(
							this,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							MY_PERMISSIONS_REQUEST_STORAGE_EXTERNAL_WRITE);
					return(3);
				}
			} else {
				// この端末にパーミッションが登録されている
				setParamInBridge("YES","externalAccess");
				return(2);
			}
		}
		else {
			//API level 23 未満だと実行時属性を意識しなくていい
			File fd = new File(
						Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_MUSIC).
								getAbsolutePath() + "/kaossilator");
			// A failed mkdirs is only logged, and externalAccess is still set to YES.
			if (!fd.exists()) {
				if (!fd.mkdirs()) {
					Log.i("Error", "can't mkdirs");
				}

			}
			setParamInBridge("YES","externalAccess");
			return 2;
		}

	}

	/**
	 * 他アプリケーションがメモリを確保し、システム内のメモリが足りない状態となっている時に呼ばれる
	 */
	@Override
	public void onLowMemory() {
		// Only logs and shows a toast; nothing is released here.
		super.onLowMemory();

		Log.v("MemoryInfo", "!!LowMemory!!");
		Toast.makeText(this, "Low Memory!!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onTrimMemory(int level) {
		// super is not called, and no memory is freed at any trim level.
		Log.v("MemoryInfo", "onTrimMemory");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// When native keyOn consumes the back key, super is skipped, so the default back handling
		// is not started. Otherwise the case falls through into default.
		case KeyEvent.KEYCODE_BACK:
			if (keyOn(keyCode) == true)
				return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	// 認証ダイアログを操作した後（正しく言えば認証ダイアログが閉じられる直前）のコールバック
	// ここで新たなファイルを記録スべくフォルダ作成を実施
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode) {
			// An empty grantResults, as when the dialog is interrupted, is treated as a denial.
			case MY_PERMISSIONS_REQUEST_STORAGE_EXTERNAL_WRITE: {
				// 外部媒体への書き込みが許可申請された時
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 許可ボタンが押されている

					File fd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).
							getAbsolutePath() + "/kaossilator");
					if (!fd.exists()) {
						if (!fd.mkdirs()) {
							Log.i("Error", "can't mkdirs");
						}

					}
					setParamInBridge("YES","externalAccess");
					answeredPermisson(2);
				} else {
					// No rationale after a denial means further requests will not show a dialog,
					// reported as 1; otherwise 0.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// 「今後表示しない」が選択された？
						answeredPermisson(1);
					}else {
						answeredPermisson(0);
					}
				}

				return;
			}
			// Any other request code is reported to native code as a plain denial (0).
			default: {
				//とりま拒否ルートへ
				answeredPermisson(0);
			}
		}
	}

	/**
	 * Counts bytes, not chars; for example "é" gives 2. It returns 0 if encoding throws.
	 */
	private int getUtf8byteLength(String s) {

		try {
			return s.getBytes("UTF-8").length;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private void initLoopDescView() {
		// Inflated without a parent and added over the main view, so it covers the whole screen
		// while visible.
		loopDescView = this.getLayoutInflater().inflate(
				R.layout.descloop_ratio, null);
		loopDescView.setClickable(false);
		loopDescView.setVisibility(View.INVISIBLE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		addContentView(loopDescView, params);
		EditText et = (EditText) findViewById(R.id.editText_descbox);
		TextView tv = (TextView) findViewById(R.id.textView_descCharnum);
		// Updates the remaining-character counter on each edit of the description box.
		et.addTextChangedListener(new TextWatcherCustom(et, tv));

		TextView tv_save = (TextView) findViewById(R.id.textView_save);
		// Sound effects are turned off for both buttons, so taps make no system click.
		tv_save.setSoundEffectsEnabled(false);
		tv_save.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setSaveLoopDesc();
			}
		});

		TextView tv_cancel = (TextView) findViewById(R.id.textView_cancel);
		tv_cancel.setSoundEffectsEnabled(false);
		tv_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				setCancelLoopDesc();
			}
		});
	}

	/**
	 * Sends title, genre and description to native code as one buffer under the key
	 * "keyOfGetDesc". The panel is not closed here; a later callFromNative case 2 closes it.
	 */
	private void setSaveLoopDesc() {
		EditText et_title = (EditText) findViewById(R.id.editText_title);
		SpannableStringBuilder sbTitle = (SpannableStringBuilder) et_title
				.getText();
		String strSaveTitle = sbTitle.toString();

		EditText et_genre = (EditText) findViewById(R.id.editText_genre);
		SpannableStringBuilder sbGenre = (SpannableStringBuilder) et_genre
				.getText();
		String strSaveGenre = sbGenre.toString();

		EditText et_descbox = (EditText) findViewById(R.id.editText_descbox);
		SpannableStringBuilder sbDescbox = (SpannableStringBuilder) et_descbox
				.getText();
		String strSaveDescbox = sbDescbox.toString();

		// 3つの文字列をbyte型のデータにして送る

		int title_length = getUtf8byteLength(strSaveTitle);
		int genre_length = getUtf8byteLength(strSaveGenre);
		int descbox_length = getUtf8byteLength(strSaveDescbox);

		// Each string gets one zero terminator. For example, "ab", "x" and "" give a total of 6
		// bytes: a, b, 0, x, 0, 0.
		int total = title_length + genre_length + descbox_length + 3;

		byte[] data = new byte[total];

		int offset = 0;
		try {

			byte[] byte_title = strSaveTitle.getBytes("UTF-8");

			for (int i = 0; i < title_length; i++) {
				data[offset] = byte_title[i];
				offset++;
			}
			data[offset] = 0;
			offset++;

			byte[] byte_genre = strSaveGenre.getBytes("UTF-8");

			for (int i = 0; i < genre_length; i++) {
				data[offset] = byte_genre[i];
				offset++;
			}
			data[offset] = 0;
			offset++;

			byte[] byte_desc = strSaveDescbox.getBytes("UTF-8");

			for (int i = 0; i < descbox_length; i++) {
				data[offset] = byte_desc[i];
				offset++;
			}
			data[offset] = 0;
			offset++;

			byte[] cmd = "keyOfGetDesc".getBytes("UTF-8");
			mView.sendMessageToC(cmd, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Native code gets "keyOfCloseDesc" with a placeholder payload; closing the panel is again
	 * left to native code.
	 */
	private void setCancelLoopDesc() {
		try {
			byte[] cmd = "keyOfCloseDesc".getBytes("UTF-8");
			byte[] data = "dummy".getBytes("UTF-8");
			mView.sendMessageToC(cmd, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setLoopDescInner() {

		// The panel fields are left as they are unless all three strings decoded.
		if (strTitle == null || strGenre == null || strDesc == null)
			return;

		EditText et_title = (EditText) findViewById(R.id.editText_title);
		et_title.setText(strTitle);
		EditText et_genre = (EditText) findViewById(R.id.editText_genre);
		et_genre.setText(strGenre);
		EditText et_descbox = (EditText) findViewById(R.id.editText_descbox);
		et_descbox.setText(strDesc);

	}

	private void fadeInLoopDesc() {
		loopDescView.setVisibility(View.VISIBLE);

		AnimationSet animationSet = new AnimationSet(true);
		// Slides in from 360 pixels to the right while fading in, both over 300 ms.
		TranslateAnimation translateAnimation = new TranslateAnimation(360, 0,
				0, 0);
		translateAnimation.setDuration(300);
		translateAnimation.setFillAfter(false);
		animationSet.addAnimation(translateAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(300);
		animationSet.addAnimation(alphaAnimation);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout0000);
		ll.startAnimation(animationSet);
	}

	/**
	 * Hides the soft keyboard from each field before animating, so it does not stay over the main
	 * view.
	 */
	private void fadeOutLoopDesc() {

		//keyboard hide

		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				((EditText)findViewById(R.id.editText_title)).getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		inputMethodManager.hideSoftInputFromWindow(
				((EditText)findViewById(R.id.editText_genre)).getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		inputMethodManager.hideSoftInputFromWindow(
				((EditText)findViewById(R.id.editText_descbox)).getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		//animation
		AnimationSet animationSet = new AnimationSet(true);
		// Reverse of fadeInLoopDesc. Because fill-after is off, the view would jump back at the
		// end, so the listener below sets it to GONE.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 360,
				0, 0);
		translateAnimation.setDuration(300);
		translateAnimation.setFillAfter(false);
		animationSet.addAnimation(translateAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
			}

			public void onAnimationRepeat(Animation anim) {
			}

			public void onAnimationEnd(Animation anim) {
				loopDescView.setVisibility(View.GONE);
			}
		});
		animationSet.addAnimation(alphaAnimation);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout0000);
		ll.startAnimation(animationSet);

	}

	// 説明欄の残り文字数を表示する
	class TextWatcherCustom implements TextWatcher {

		/**
		 * The field whose length is measured, and the label that shows what is left.
		 */
		private final EditText mNotifyEditText;
		private final TextView mChangeText;

		public TextWatcherCustom(EditText edittext, TextView textview) {
			mNotifyEditText = edittext;
			mChangeText = textview;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Counts UTF-16 chars, not bytes; for example, 100 chars shows "40".
			int num = 140 - mNotifyEditText.getText().length();
			mChangeText.setText("" + num);
		}
	}

	/**
	 * Reads jniInfo as: [1..3] byte lengths of title, genre and description, then from index 4 the
	 * title bytes, one skipped slot, the genre bytes, another skipped slot, then the description
	 * bytes. For example, title length 2 and genre length 1 put the title at 4 to 5, the genre at
	 * 7, and the description from 9.
	 */
	public static void openDescLoop(int[] jniInfo, float[] jniRet) {

		// Cleared first, so a string that fails to decode stays null and setLoopDescInner then
		// leaves the panel fields as they are.
		strTitle = null;
		strGenre = null;
		strDesc = null;

		int offset = 0;

		int title_len = jniInfo[1];
		int genre_len = jniInfo[2];
		int desc_len = jniInfo[3];

		byte[] byte_title = new byte[title_len];
		byte[] byte_genre = new byte[genre_len];
		byte[] byte_desc = new byte[desc_len];

		for (int i = 0; i < title_len; i++, offset++) {
			byte_title[i] = (byte) jniInfo[4 + offset];
		}
		offset++;

		try {
			strTitle = new String(byte_title, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < genre_len; i++, offset++) {
			byte_genre[i] = (byte) jniInfo[4 + offset];
		}
		offset++;
		try {
			strGenre = new String(byte_genre, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < desc_len; i++, offset++) {
			byte_desc[i] = (byte) jniInfo[4 + offset];
		}
		try {
			strDesc = new String(byte_desc, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The panel is opened through the handler, on the thread that created it, and not on the
		// calling thread.
		Message msg = Message.obtain();
		msg.obj = "descOpen";
		m_this.mHandler.sendMessage(msg);

	}

	
	private void initSoundDescView() {
		soundDescView = this.getLayoutInflater().inflate(
				R.layout.descsound_ratio, null);
		soundDescView.setClickable(false);
		soundDescView.setVisibility(View.INVISIBLE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		addContentView(soundDescView, params);
		// Made INVISIBLE and then GONE, so the sound panel takes up no layout space until
		// fadeInSoundDesc shows it.
		soundDescView.setVisibility(View.GONE);
	}

	/**
	 * Writes into jniRet: [0] the UTF-8 byte length of the name, then one float per byte, then 0.
	 * Bytes are stored signed, so those of 0x80 and above come out negative.
	 */
	private void setSaveSoundDesc(float[] jniRet) {

		EditText et_name = (EditText) findViewById(R.id.ds_editText_name);
		SpannableStringBuilder sbName = (SpannableStringBuilder) et_name
				.getText();
		String strSaveName = sbName.toString();

		// 1つの文字列をbyte型のデータにして送る
		int nameLen = getUtf8byteLength(strSaveName);

		int offset = 0;

		try {

			byte[] byte_name = strSaveName.getBytes("UTF-8");

			// Takes a float[] filled by native code through callFromNative case 8.
			jniRet[offset] = nameLen;
			offset++;

			for (int i = 0; i < nameLen; i++) {
				jniRet[offset] = byte_name[i];
				offset++;
			}
			jniRet[offset] = 0;
			offset++;

			offset++;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the name field as it is when openDescSound could not decode a name.
	 */
	private void setSoundDescInner() {

		if (strSoundName == null)
			return;

		EditText et_name = (EditText) findViewById(R.id.ds_editText_name);
		et_name.setText(strSoundName);
	}

	private void fadeInSoundDesc() {
		soundDescView.setVisibility(View.VISIBLE);

		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(300);
		animationSet.addAnimation(alphaAnimation);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ds_linearLayout0000);
		ll.startAnimation(animationSet);

		// The keyboard listener is attached only on the first open; detectKBroot being non-null
		// marks that it is already in place.
		if (detectKBroot == null) {
			detectKBroot = (DetectableKeyboardEventLayout) findViewById(R.id.ds_linearLayout0000);
			detectKBroot.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
				public void onKeyboardShown() {
					Log.i("KB", "keyboard shown");
				}

				@Override
				public void onKeyboardHidden() {
					Log.i("KB", "keyboard hidden");

					EditText et_name = (EditText) findViewById(R.id.ds_editText_name);
					SpannableStringBuilder sbName = (SpannableStringBuilder) et_name
							.getText();
					String strSaveName = sbName.toString();
					// When the keyboard closes, a name of 15 or more chars is cut to its first 15
					// chars; for example, 20 chars become 15.
					if (strSaveName.length() >= 15)
						et_name.setText(strSaveName.substring(0,15));
				}
			});

		}

	}
	
	/**
	 * Set the first time fadeInSoundDesc runs; null until then.
	 */
	DetectableKeyboardEventLayout detectKBroot = null;

	/**
	 * Unlike the loop panel, only fades out with no slide, and it becomes GONE when the animation
	 * ends.
	 */
	private void fadeOutSoundDesc() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				((EditText)findViewById(R.id.ds_editText_name)).getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		AnimationSet animationSet = new AnimationSet(true);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
			}

			public void onAnimationRepeat(Animation anim) {
			}

			public void onAnimationEnd(Animation anim) {
				soundDescView.setVisibility(View.GONE);
			}
		});
		animationSet.addAnimation(alphaAnimation);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ds_linearLayout0000);
		ll.startAnimation(animationSet);

	}

	/**
	 * Reads jniInfo as: [1] byte length of the name, then the name bytes from index 2.
	 */
	public static void openDescSound(int[] jniInfo, float[] jniRet) {

		strSoundName = null;

		int offset = 0;

		int name_len = jniInfo[1];

		byte[] byte_name = new byte[name_len];

		for (int i = 0; i < name_len; i++, offset++) {
			byte_name[i] = (byte) jniInfo[2 + offset];
		}
		offset++;
		try {
			strSoundName = new String(byte_name, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Opened through the handler like the loop panel.
		Message msg = Message.obtain();
		msg.obj = "descSoundOpen";
		m_this.mHandler.sendMessage(msg);

	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Static and final, so every instance of this activity registers the same receiver object.
	 */
	final static NoisyAudioStreamReceiver myNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

	/**
	 * Uses the intentFilter field, which is set when the instance is built and therefore before
	 * onResume.
	 */
	private void startNoisyCallback() {
		registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
	}

	/**
	 * Paired with onResume; unregisterReceiver throws for a receiver that is not registered.
	 */
	private void stopNoisyCallback() {
		unregisterReceiver(myNoisyAudioStreamReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The view is paused and resumed in step with the activity.
		mView.onPause();
		stopNoisyCallback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		startNoisyCallback();
	}

	private IntentFilter intentFilter = new IntentFilter(
			AudioManager.ACTION_AUDIO_BECOMING_NOISY);

	/**
	 * super's result is returned; the view's own result is ignored.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		boolean bflag;
		bflag = super.onTouchEvent(motionEvent);
		mView.onTouchEvent(motionEvent);
		return bflag;
	}

	/**
	 * Entry point from native code; jniInfo[0] picks the command. Results come back either in
	 * jniRet, for cases 0, 5, 6, 8, 9 and 10, or as handler messages that act later on the
	 * handler's thread. Unknown codes do nothing.
	 */
	static public void callFromNative(int[] jniInfo, float[] jniRet) {
		int type = jniInfo[0];

		switch (type) {
		case 0: // 標準フォントテクスチャ
		{
			getFontTexture(jniInfo, jniRet);
		}
			break;
		case 1: {
			openDescLoop(jniInfo, jniRet);
		}
			break;
		case 2: // メニューを閉じる
		{
			Message msg = Message.obtain();
			msg.obj = "descClose";
			m_this.mHandler.sendMessage(msg);
		}
			break;

		case 3: // ヘルプリンクを開く
		{
			Message msg = Message.obtain();
			msg.obj = "openHelp";
			m_this.mHandler.sendMessage(msg);
		}
			break;
		case 4: // フォローリンクを開く
		{
			Message msg = Message.obtain();
			msg.obj = "openFollow";
			m_this.mHandler.sendMessage(msg);
		}
			break;

		case 5:
			NotificationUpdateFile(jniInfo, jniRet);
			break;
		// Unlike the handler cases, this answers straight away: jniRet[0] gets the code from
		// checkStorageAccess in check-only mode.
		case 6: {
			// Get write access

			int ret = m_this.checkStorageAccess(true);
			jniRet[0] = ret;
		}
			break;
		case 7: {
			openDescSound(jniInfo, jniRet);
		}
			break;
		// Copies the name into jniRet first, then asks the handler to close the sound panel.
		case 8: {
			m_this.setSaveSoundDesc(jniRet);
			Message msg = Message.obtain();
			msg.obj = "descSoundClose";
			m_this.mHandler.sendMessage(msg);
		}
			break;
		case 9:
			getFileList(jniInfo, jniRet);
			break;
		case 10:
			getFontWidth(jniInfo, jniRet);
			break;
		case 11: // Opening Setting view
		{
			Message msg = Message.obtain();
			msg.obj = "openSetting";
			m_this.mHandler.sendMessage(msg);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Byte-buffer entry point for the decoder. Case 0 must run before case 1, because decodeRead
	 * uses the decoder that decodeStart creates.
	 */
	static public int callFromNativeByte(int[] jniInfo, byte[] jniRet) {
		int ret = 0;

		int type = jniInfo[0];

		switch (type) {
		case 0: // デコード開始 & 戻り値char数
		{
			ret = decodeStart(jniInfo, jniRet);
		}
			break;
		case 1: // デコード取得 & 戻り値char数
		{
			ret = decodeRead(jniInfo, jniRet);
		}
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Opens the system details screen for this app's own package.
	 */
	private void openSetting() {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
		i.setData(Uri.parse("package:" + getPackageName()));  
		startActivity(i);
	}

	/**
	 * jniInfo holds [1] the maximum number of names and [2] the prefix byte length, with the
	 * prefix bytes from index 3. The output in jniRet is a run of entries, each a length followed
	 * by that many bytes from 0 to 255, ended by a 0. For example, prefix "ab" and file "abc.wav"
	 * give 5, 99, 46, 119, 97, 118, 0. With no matches, jniRet[0] is 0.
	 */
	static public void getFileList(int[] jniInfo, float[] jniRet) {

		int max_count = jniInfo[1];
		int prefix_len = jniInfo[2];

		byte[] byte_prefix = new byte[prefix_len];

		int offset = 3;
		for (int i = 0; i < prefix_len; i++, offset++) {
			byte_prefix[i] = (byte) jniInfo[offset];
		}

		jniRet[0] = 0;

		try {

			String str_prefix = new String(byte_prefix, "UTF-8");

			offset = 0;

			// Names are assumed to start with the prefix, since exactly prefix.length() chars are
			// cut from the front of each one.
			ArrayList<String> list = fileList.searchFiles(str_prefix, null, false);

			int file_num = list.size();
			if (file_num > max_count) {
				file_num = max_count;
			}

			for (int i = 0; i < file_num; i++) {
				String name = list.get(i);
				name = name.substring(str_prefix.length());

				int name_len = m_this.getUtf8byteLength(name);

				byte[] byte_name = name.getBytes("UTF-8");

				jniRet[offset] = name_len;
				offset++;

				for (int k = 0; k < name_len; k++) {
					int val = byte_name[k];
					// Java bytes are signed, so 256 is added to values below zero; for example,
					// byte -61 is stored as 195.
					if (val < 0) {
						val += 256;
					}
					jniRet[offset] = val;
					offset++;
				}
			}
			jniRet[offset] = 0;
			offset++;
		} catch (Exception e) {
			e.printStackTrace();
			jniRet[0] = 0;
		}
	}

	/**
	 * Opens the help web page as an HTML document in a browser activity.
	 */
	private void open_help() {

		// create the URI from the url string
		Uri url = Uri.parse("http://www.appsupport.example/help/");

		Intent intent = new Intent(Intent.ACTION_VIEW, url);

		intent.setDataAndType(url, "text/html");
		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		// try to open the URI
		startActivity(intent);

	}

	/**
	 * Same as open_help, but for the follow page.
	 */
	private void open_follow() {

		// create the URI from the url string
		Uri url = Uri.parse("http://www.appsupport.example/follow/");

		Intent intent = new Intent(Intent.ACTION_VIEW, url);

		intent.setDataAndType(url, "text/html");
		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		// try to open the URI
		startActivity(intent);

	}

	// 標準フォント取得
	static public void getFontTexture(int[] jniInfo, float[] jniRet) {

		// jniInfo holds [1] size, [2] width, [3] height, and then text bytes up to the end of the
		// array with no terminator. The view fills jniRet.
		int length = jniInfo.length;
		byte[] byte_text = new byte[length - 4];

		int size = jniInfo[1];
		int w = jniInfo[2];
		int h = jniInfo[3];

		int offset = 0;

		for (int i = 4; i < length; i++, offset++) {
			byte_text[offset] = (byte) jniInfo[i];
		}

		try {

			String str_text = new String(byte_text, "UTF-8");
			mView.getTextTexture(size, w, h, str_text, jniRet);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 標準フォントの幅取得
	static public void getFontWidth(int[] jniInfo, float[] jniRet) {

		// Same layout as getFontTexture, but asks the view for the text width instead of a
		// texture.
		int length = jniInfo.length;
		byte[] byte_text = new byte[length - 4];

		int size = jniInfo[1];
		int w = jniInfo[2];
		int h = jniInfo[3];

		int offset = 0;

		for (int i = 4; i < length; i++, offset++) {
			byte_text[offset] = (byte) jniInfo[i];
		}

		try {

			String str_text = new String(byte_text, "UTF-8");
			mView.getTextWidth(size, w, h, str_text, jniRet);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ファイルが追加された或いは削除された場合に呼ばれる
	static public void NotificationUpdateFile(int[] jniInfo, float[] jniRet) {

		// Every slot after index 0 is one path byte. The path is handed to the media scanner so
		// the added or removed file is picked up.
		int length = jniInfo.length;
		byte[] byte_path = new byte[length - 1];

		int offset = 0;
		for (int i = 1; i < length; i++, offset++) {
			byte_path[offset] = (byte) jniInfo[i];
		}

		try {
			String str_path = new String(byte_path, "UTF-8");

			// 拡張子のみを抜き出し
			String extension = null;
			// A path with no dot leaves extension null; toLowerCase then throws, the catch below
			// handles it, and no scan is requested.
			int i = str_path.lastIndexOf('.');

			if (i >= 0) {
				extension = str_path.substring(i + 1);
			}

			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			String[] filePathString = {str_path};
			String[] mimeTypeString = {mimeType};

			MediaScannerConnection.scanFile(m_this.activitycontext, filePathString, mimeTypeString, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by decodeStart and decodeRead; each decodeStart replaces it with a new decoder.
	 */
	protected static AudioDecoderThread mAudioDecoder;

	static public int decodeStart(int[] jniInfo, byte[] jniRet) {
		int result = 0;

		// jniInfo holds [1] the file name byte length, with the name bytes from index 2.
		int dataCount = jniInfo[1];
		byte[] dataArray = new byte[dataCount];

		int offset = 0;
		for (int i = 2; i < dataCount + 2; i++, offset++) {
			dataArray[offset] = (byte) jniInfo[i];
		}

		// Cleared before decoding starts, so an exception still leaves 0 in the first byte and
		// returns 0.
		jniRet[0] = 0;// data length

		try {

			String fileName = new String(dataArray, "UTF-8");

			mAudioDecoder = new AudioDecoderThread();
			result = mAudioDecoder.start(fileName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	static public int decodeRead(int[] jniInfo, byte[] jniRet) {
		int result = 0;

		// If decodeStart has not run, the null decoder throws, the catch handles it, and 0 is
		// returned.
		jniRet[0] = 0;// data length
		try {
			result = mAudioDecoder.read(jniRet);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static final native void initBridge(AssetManager asset,
			String cnvPackageName, String androidId);

	public static final native void setParamInBridge(String language,
													 String cmd);

	public static final native boolean keyOn(int keyCode);

	public static final native void answeredPermisson(int cmd);

	/**
	 * このアプリのインストールごとにユニークなIDを取得する
	 */
	final class Installation {
		/**
		 * Reads the ID file, creating it first if absent, and caches the result in sID. Any I/O
		 * error is rethrown unchecked, which fails onCreate.
		 */
		public synchronized String id(Context context) {
			if (sID == null) {
				File installation = new File(context.getFilesDir(), INSTALLATION);
				try {
					if (!installation.exists()) writeInstallationFile(installation);
					sID = readInstallationFile(installation);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return sID;
		}

		private String readInstallationFile(File installation) throws IOException {
			// Reads the whole file, so its exact contents, here a UUID string, become the ID.
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		}

		private void writeInstallationFile(File installation) throws IOException {
			FileOutputStream out = new FileOutputStream(installation);
			// A UUID string is plain ASCII, so the default-charset encode and decode give the same
			// text back.
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes());
			out.close();
		}
	}

}
