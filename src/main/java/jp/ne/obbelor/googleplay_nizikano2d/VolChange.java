/*
 * Shows a volume dialog with three seek bars for BGM, sound effects and voice, saving each level
 * in the default SharedPreferences under BGMVol, SEVol and VoiceVol. VoiceVol is the key VoiceMng
 * and Top read. While a bar is dragged it only records its value. When the drag ends, the value is
 * committed and then applied to the BGM or previewed with a sample sound. volChange builds and
 * shows a new dialog on each call, and the finish button dismisses the most recent one.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class VolChange implements View.OnClickListener {

	private Context 	_context;
	private SeekBar		_seekBarBGM;
	private SeekBar		_seekBarSE;
	private SeekBar		_seekBarVoice;
	private int 		_BGMVol;
	private int 		_SEVol;
	private int 		_voiceVol;
	private Button		_buttonFin;
	private Dialog 		_dialog;
	private View 		_seekView;

	public VolChange(Context context) {
		_context = context;
	}
	
	public void volChange(final int castId) {
		Activity   activity       = (Activity)_context;   
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		FrameLayout root              = new FrameLayout(activity);
		// With a root given, inflate attaches the layout to the new FrameLayout and returns that
		// FrameLayout, so _seekView wraps the dialog layout and findViewById searches inside it.
		_seekView = layoutInflater.inflate(R.layout.seekdialog,root);
		
		_buttonFin = (Button)_seekView.findViewById(R.id.buttonFin);
		_buttonFin.setOnClickListener(this);
		
		//インスタンス作成
		_seekBarBGM = (SeekBar)_seekView.findViewById(R.id.bgmVol);
		_seekBarSE = (SeekBar)_seekView.findViewById(R.id.seVol);
		_seekBarVoice = (SeekBar)_seekView.findViewById(R.id.VoiceVol);
		final SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(_context);
		// Preview voice for the chosen cast: castId 3 looks up raw title_3, and a result of 0
		// means there is no such resource, so no voice preview is played.
		int voiceId = _context.getResources().getIdentifier("title_" + castId, "raw", _context.getPackageName());

		//イベント登録（BGM）
		_seekBarBGM.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			//トラッキングが開始されると呼ばれる
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			//値が変化すると呼ばれる
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				_BGMVol = progress;
			}

			//トラッキングが終了すると呼ばれる
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saving and applying happen only when the drag ends, so the BGM volume changes
				// once per gesture, not on every step.
				_sp.edit().putInt("BGMVol", _BGMVol).commit();
				Nizikano.getBGMMng().setVol(_BGMVol);
			}
		});

		//イベント登録（SE）
		_seekBarSE.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			//トラッキングが開始されると呼ばれる
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			//値が変化すると呼ばれる
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				_SEVol = progress;
			}

			//トラッキングが終了すると呼ばれる
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				_sp.edit().putInt("SEVol", _SEVol).commit();
				// After saving, se_01 is played as an audible sample of the new level.
				Nizikano.getSEMng().playSound( R.raw.se_01 , false  );
			}
		});
		
		//イベント登録（ボイス）
		_seekBarVoice.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
			//トラッキングが開始されると呼ばれる
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			//値が変化すると呼ばれる
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				_voiceVol = progress;
			}

			//トラッキングが終了すると呼ばれる
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				_sp.edit().putInt("VoiceVol", _voiceVol).commit();
				
				if( voiceId != 0 ){
					Nizikano.getVoiceMng().playSound(voiceId);
				}
			}
		});

		// When nothing is saved, voice defaults to 10, matching VoiceMng, and BGM and SE default
		// to 5.
		_BGMVol = _sp.getInt("BGMVol", 5);
		_SEVol = _sp.getInt("SEVol", 5);
		_voiceVol = _sp.getInt("VoiceVol", 10);
		
		//設定値の反映
		_seekBarBGM.setProgress(_BGMVol);
		_seekBarSE.setProgress(_SEVol);
		_seekBarVoice.setProgress(_voiceVol);
		
		//ダイアログ表示
		_dialog = new Dialog(_context);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// タイトル非表示
		_dialog.setContentView(_seekView);
		 // ダイアログの背景を透明にする
		_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		_dialog.show();
		

		
	}

	//--------------------------------------------------------
	// クリックイベント
	//--------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonFin:
			// Dismisses the dialog created last; each level was already saved when its drag ended.
			_dialog.dismiss();
			break;

		default:
			break;
		}
	}
};
