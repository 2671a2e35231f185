/*
 * A transparent SurfaceView overlay that animates a loading indicator or a download-progress
 * screen on a single background scheduler thread. setting() decodes and shrinks the overlay
 * bitmaps, fits a background image above the button area, then starts a fixed-delay tick. Each
 * tick advances a 24-step frame counter, moves the shown percentage toward the current ceiling,
 * runs a background slide or loads a downloaded background, then locks the canvas and draws for
 * the current state. Other threads steer it only through the setters and setTouchDown;
 * scheduleShutdown stops the executor and recycles the bitmaps.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AnimeView extends SurfaceView implements SurfaceHolder.Callback {
    public enum ANIME_STATE {
    	ANIME_STATE_TOP,
    	ANIME_STATE_NOW_LOADING,
    	ANIME_STATE_APP_DOWNLOAD
    }
	
	/**
	 * Length of the frame cycle: _frame runs 0..23. Drawing picks animation images by _frame / 6
	 * and fades the start button by _frame * 3.
	 */
	private static final int FPS = 24;
	
	/**
	 * Tick delay in milliseconds; 1000 / 24 is about 41.7, so the loop runs at roughly FPS ticks
	 * per second.
	 */
	private static final int FRAME_TIME = 41;

	private ScheduledExecutorService _scheduleService;
	private ScheduledFuture<?> _scheduleFuture;
	private Runnable _runnable;
	
	private ANIME_STATE _animeState;
	
	private int _wndWidth;
	private int _wndHeight;
	
	private Context _context;
	private int _coolTime;
	
	/**
	 * Percentage shown on screen; run() raises it by one per tick while it is below
	 * _downloadNowMax.
	 */
	private int _downloadNowNum;
	private int _downloadNowMax;
	/**
	 * Once _downloadNowNum reaches this value the download counts as finished and the start button
	 * replaces the progress images.
	 */
	private int _downloadMaxNum;
	
	private boolean _downloadFin;
	
	
	private final int ANIMATION_MAX;
	
	/**
	 * Background resource ids. Multi mode has length 10 with slots 0..7 filled; single mode has
	 * one 0 entry. A length above 1 selects slide mode in run().
	 */
	private int[]	_backImageList;
	/**
	 * Horizontal offset in screen pixels subtracted from the drawn position of _bmpBg[1] during a
	 * slide.
	 */
	private int		_bgFrameMovePos;
	private int		_bgFrameIndex;
	
	
	// for FinalScreen
	private final int NOWLOADING_IMG_NUM;
	/**
	 * Slot layout: 0 is the start button, 1..4 are the loading frames and 5..8 are the download
	 * frames, all scaled to 65%.
	 */
	private Bitmap[]		_bmpNow;
	/**
	 * Slot 0 is the resting background; slot 1 holds the image taking part in a slide, or null
	 * when idle.
	 */
	private Bitmap[]		_bmpBg;
	private Matrix			_dstMatrix;
	/**
	 * Scale applied to background bitmaps so they fit the window above the button row.
	 */
	private float			_dstPar;
	private float			_destBgMarginLeft;
	private float			_destBgMarginTop;
	private Paint			_paint;
	private Rect			_imgSrc;
	private RectF			_imgDst;
	private float			_imgX;
	private float			_imgY;
	/**
	 * Slide state shared between the touch thread and the tick thread, hence volatile: 0 idle, 1
	 * or -1 requested, 2 or -2 sliding right or left.
	 */
	private volatile int	_moveFlg;
	private RectF			_touchNextArea;
	
	private int			_outFrame;	
	
	public AnimeView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		_scheduleService = Executors.newSingleThreadScheduledExecutor();
		_scheduleFuture = null;
		
		_animeState = ANIME_STATE.ANIME_STATE_TOP;
		
		_downloadNowNum = 0;
		_downloadNowMax = 0;
		_downloadMaxNum	= 0;
		
		// for FinalScreen
		ANIMATION_MAX = 10;
		
		// for FinalScreen
		NOWLOADING_IMG_NUM = 9;
		_bmpNow = null;
		_bmpBg = null;
		_dstMatrix = new Matrix();
		_dstPar = 1.0f;
		
		_paint = new Paint();
		_imgSrc = new Rect();
		_imgDst = new RectF();
		
		_moveFlg = 0;
		// All -1 until a finished download makes it the start button's destination rect.
		_touchNextArea = new RectF(-1.0f, -1.0f, -1.0f, -1.0f);
		
		SurfaceHolder holder = getHolder();
		if (holder != null) {
			// A transparent format plus setZOrderOnTop lets cleared pixels show the views beneath
			// this one.
			holder.setFormat(PixelFormat.TRANSPARENT); 
			holder.addCallback(this);
		}
		setZOrderOnTop(true);
		setFocusable(true);
		requestFocus();
		
		_outFrame = 0;
		 
		_context = context;
		// One runnable is reused across scheduleStart calls, so its frame counter carries over
		// after a stop and restart.
		_runnable = new AnimeRun();
	}
	
	public RectF getTouchNextArea(){
		return _touchNextArea;
	}
	
	/**
	 * The coordinates are ignored; any touch is treated as a request for the next background.
	 */
	public void setTouchDown(float x, float y){
		// ステート判定.
		setAnimeNext();
	}
	
	/**
	 * A request is accepted only on the download screen while no slide runs; touches during a
	 * slide are dropped.
	 */
	private void setAnimeNext(){
		// ダウンロード画面か
		if( _animeState == ANIME_STATE.ANIME_STATE_APP_DOWNLOAD ){
			// 動いていなかったら.
			if( _moveFlg == 0 ){
				_moveFlg = 1;
			}
		}
	}
	
	// State
	public void setAnimeState(ANIME_STATE state){
		_animeState = state;
	}
	public void setDownloadNowNum(int downloadNowNum){
		_downloadNowNum = downloadNowNum;
	}
	public void setDownloadMaxNum(int downloadMaxNum){
		_downloadMaxNum = downloadMaxNum;
	}
	public void setDownloadNowMax(int downloadNowMax){
		_downloadNowMax = downloadNowMax;
	}
	
	/**
	 * Must run before ticks start, since run() and draw() read _bmpNow and _bmpBg without null
	 * checks on the arrays; firstFlg selects multi-image slide mode.
	 */
	public void setting(int width,int height,boolean firstFlg) {
		
		_wndWidth = width;
		_wndHeight = height;

		// for FinalScreen
		_bmpNow = new Bitmap[NOWLOADING_IMG_NUM];
		Matrix mtx = new Matrix();

		mtx.preScale(0.65f, 0.65f);
		// FinalScreen
		Bitmap tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.game_start_button); 
		_bmpNow[0] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
		// LodingScreen
		tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading1); 
		_bmpNow[1] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
		tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading2); 
		_bmpNow[2] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
		tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading3); 
		_bmpNow[3] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
		tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.now_loading4); 
		_bmpNow[4] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
		
		if( firstFlg ){
			// マルチの時のみバックグラウンドで複数のイメージリスト
			_backImageList = new int[10];
			_backImageList[0] = R.drawable.install01;
			_backImageList[1] = R.drawable.install02;
			_backImageList[2] = R.drawable.install03;
			_backImageList[3] = R.drawable.install04;
			_backImageList[4] = R.drawable.install05;
			_backImageList[5] = R.drawable.install06;
			_backImageList[6] = R.drawable.install07;
			_backImageList[7] = R.drawable.install08;
			// IngScreen
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download1); 
			_bmpNow[5] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download2); 
			_bmpNow[6] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download3); 
			_bmpNow[7] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download4); 
			_bmpNow[8] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
		}else{
			// 0を入れておく
			_backImageList = new int[1];
			// A 0 id means no per-slide image, so the default update00 background is decoded
			// below.
			_backImageList[0] = 0;

			// IngScreen
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download1); 
			_bmpNow[5] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download2); 
			_bmpNow[6] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download3); 
			_bmpNow[7] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
			tempbmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.app_download4); 
			_bmpNow[8] = Bitmap.createBitmap(tempbmp, 0,0,tempbmp.getWidth(),tempbmp.getHeight(),mtx,false);
		}
		
		_bgFrameIndex = 0;
		_bgFrameMovePos = 0;
		// for FinalScreen
		_bmpBg = new Bitmap[2];
		if( _backImageList[_bgFrameIndex] != 0 ){
			_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(), _backImageList[_bgFrameIndex]);
		}else{
			_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(), R.drawable.update00);
		}
		_bmpBg[1] = null;
		// The button's height is reserved at the bottom of the window.
		int minus_height = _bmpNow[0].getHeight();
		float bgWidth = _bmpBg[0].getWidth();
		float bgHeight = _bmpBg[0].getHeight();

		// minus_height 引いた数分縦を出そうとしたら横幅が足りないかチェック
		 
		_dstPar = (_wndHeight - minus_height) / bgHeight;
		// Fit height first, then width if needed. Example: window 1080x1920, button 200 tall,
		// background 720x1280 gives 1720 / 1280 = 1.34375; the scaled width 967.5 fits in 1080, so
		// left margin is 56.25 and top margin 0.
		if( _wndWidth < (_dstPar * bgWidth) ){
			// The height-based fit was too wide, so the background is fitted to the window width
			// instead.
			_dstPar = _wndWidth / bgWidth;
		}
		
		bgWidth *= _dstPar;
		bgHeight *= _dstPar;
		
		_destBgMarginLeft = 0.0f;
		if( (_wndWidth - bgWidth) > 0.0f  ){
			_destBgMarginLeft = (_wndWidth - (bgWidth)) * 0.5f;
		}

		_destBgMarginTop = 0.0f;
		if((_wndHeight - minus_height - bgHeight) > 0.0f) {
			_destBgMarginTop = (_wndHeight - minus_height - bgHeight) * 0.5f;
		}
		
		scheduleStart();
	}
	
	/**
	 * 繰り返し処理を開始
	 */
	public void scheduleStart() {
		// Prevents a second concurrent schedule when setting() or scheduleStart() is called twice.
		if(_scheduleFuture == null) {
			// Fixed delay counts from the end of one tick, so slow drawing lowers the real frame
			// rate instead of queueing ticks.
			_scheduleFuture = _scheduleService.scheduleWithFixedDelay(
					_runnable, 1, FRAME_TIME, TimeUnit.MILLISECONDS);
		}
	}
 
	/**
	 * 繰り返し処理を一時停止
	 */
	public void scheduleStop() {
		if(_scheduleFuture != null) {
			// false lets a tick already in progress finish its draw and unlock the canvas.
			_scheduleFuture.cancel(false);
			_scheduleFuture = null;
		}
	}
 
	/**
	 * 繰り返し処理を完全停止
	 */
	public void scheduleShutdown() {
		try {
			_scheduleService.shutdown();
			// Waits up to 500 ms for a running tick to end before forcing interruption.
			if (!_scheduleService.awaitTermination(500, TimeUnit.MILLISECONDS)) {
				_scheduleService.shutdownNow();
			}
		} catch (InterruptedException e) {
			_scheduleService.shutdownNow();
		}
		_scheduleFuture = null;
		
		// for FinalScreen
		if( _bmpBg != null ){
			if( _bmpBg[0] != null ){
				_bmpBg[0].recycle();
				_bmpBg[0] = null;
			}
			if( _bmpBg[1] != null ){
				_bmpBg[1].recycle();
				_bmpBg[1] = null;
			}
		}
		if( _bmpNow != null ){
			for(int i = 0; i < NOWLOADING_IMG_NUM; ++i){
				if( _bmpNow[i] != null ){
					_bmpNow[i].recycle();
					_bmpNow[i] = null;
				}
			}
		}
	}
 
	/**
	 * Runs on the scheduler thread: updates the shared state, then draws one frame.
	 */
	private class AnimeRun implements Runnable {
		private int _frame; // フレーム数

		
		@Override
		public void run() {
			// 1秒分のフレームでループ
			if(++_frame >= FPS) {
				// Wraps the counter into 0..23; the first tick yields 1.
				_frame = 0;
			}

			// Both counts start at 0, so the state reads as finished until a maximum above the
			// current value is set.
			if(_downloadNowNum >= _downloadMaxNum){
				_downloadFin = true;	
			}else{
				_downloadFin = false;
			}

			switch( _animeState ){
				case ANIME_STATE_APP_DOWNLOAD:
					// Smooths jumps: raising the ceiling from 10 to 50 takes 40 ticks, about 1.6
					// s.
					if( (_downloadNowMax > _downloadNowNum) ){
						_downloadNowNum++;
					}
					
					// マルチのときのみ.
					if( _backImageList.length > 1 ){
						// Right slide: the new image becomes slot 0 and the old one moves to slot
						// 1, which is then pushed left by a growing offset.
						if( _moveFlg == 1 ){
							_moveFlg = 2;
							_bgFrameIndex++;
							// Wraps after the eight filled slots, 7 back to 0.
							if( _bgFrameIndex >= 8 ){
								_bgFrameIndex = 0;
							}
							_bmpBg[1] = _bmpBg[0];
							_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(),_backImageList[_bgFrameIndex]);
							_bgFrameMovePos = 1;
						}else if( _moveFlg == -1 ){
							// 左に移動
							_moveFlg = -2;
							_bgFrameIndex--;
							if( _bgFrameIndex <= 0 ){
								_bgFrameIndex = 7;
							}
							// Left slide: the incoming image starts a full window width to the
							// right and moves back to offset 0.
							_bmpBg[1] = BitmapFactory.decodeResource(_context.getResources(),_backImageList[_bgFrameIndex]);
							_bgFrameMovePos = _wndWidth;
						}
						
						if( _moveFlg > 1 ){
							if( _bmpBg[1] != null ){
								// Each tick moves a fifth of the window width. The slide ends when
								// the offset passes the drawn (scaled) width of the outgoing bitmap.
								_bgFrameMovePos += (_wndWidth / 5 );
								// Example: a 1080 px window steps 216 per tick; with a scaled
								// width of 967.5 the offsets go 1, 217, 433, 649, 865, 1081, so
								// the slide ends on the fifth step.
								if( _bgFrameMovePos > _bmpBg[1].getWidth() * _dstPar ){
									_bmpBg[1] = null;
									_moveFlg = 0;
								}
							}
						}else if( _moveFlg < -1 ){
							// 左移動
							if( _bmpBg[1] != null ){
								_bgFrameMovePos -= (_wndWidth / 5 );
								if( _bgFrameMovePos <= 0 ){
									// The incoming image has reached its resting place and becomes
									// the background.
									_bmpBg[0] = _bmpBg[1];
									_bmpBg[1] = null;
									_moveFlg = 0;
								}
							}
						}
					}else{
						// FilePath
						if( _bmpBg[1] == null ){
							// Single mode: while slot 1 is empty, each tick looks for a downloaded
							// background in the app's private files.
							File imgPath = _context.getFileStreamPath("app_dl_img_all.php");
							boolean checkFile = imgPath.exists();
						
					 		if( checkFile ){
					 			InputStream is;
								try {
									is = _context.openFileInput("app_dl_img_all.php");
									if( is != null ){
										// decodeStream returns null for data it cannot decode;
										// slot 1 then stays null and the file is tried again next
										// tick.
										_bmpBg[1] =  BitmapFactory.decodeStream(is);
										is.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
					 		}

							if( _bmpBg[1] != null ){
								// Both slots now hold the same bitmap; a non-null slot 1 stops
								// this block from running again.
								_bmpBg[0] = _bmpBg[1];
							}
							
							// Same fit as in setting(), redone for the background now in slot 0.
							int minus_height = _bmpNow[0].getHeight();
							float bgWidth = _bmpBg[0].getWidth();
							float bgHeight = _bmpBg[0].getHeight();

							// minus_height 引いた数分縦を出そうとしたら横幅が足りないかチェック
							 
							_dstPar = (_wndHeight - minus_height) / bgHeight;
							if( _wndWidth < (_dstPar * bgWidth) ){
								_dstPar = _wndWidth / bgWidth;
							}
							
							bgWidth *= _dstPar;
							bgHeight *= _dstPar;
							
							_destBgMarginLeft = 0.0f;
							if( (_wndWidth - bgWidth) > 0.0f  ){
								_destBgMarginLeft = (_wndWidth - (bgWidth)) * 0.5f;
							}

							_destBgMarginTop = 0.0f;
							if((_wndHeight - minus_height - bgHeight) > 0.0f) {
								_destBgMarginTop = (_wndHeight - minus_height - bgHeight) * 0.5f;
							}
						}
					}

					break;
				default:
					break;
			}
			
			// 再描画要求
			SurfaceHolder holder = getHolder();
			if (holder != null) {
				Canvas canvas = holder.lockCanvas(); 
				// lockCanvas returns null when the surface is not ready; that tick just skips
				// drawing.
				if (canvas != null) {
					try {
						draw(canvas);
					} finally {
						if (canvas != null) {
							// Unlocking in finally keeps the surface from staying locked if
							// drawing throws.
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
		}
	
		// 再描画実処理
		private void draw(Canvas canvas) {
			// 再描画対象のキャンバスを丸ごと透過色でクリア
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// The top state draws nothing, leaving the cleared, fully transparent surface.
			switch(_animeState) {
				case ANIME_STATE_NOW_LOADING:
					{
						// _frame / 6 is 0..3, so images 1..4 each show for six ticks, about a
						// quarter second.
						int cmpNum = (_frame / 6) + 1;

						_paint.reset();
						// 画像の中で切り出す範囲(実画像の横幅分)をセット
						_imgSrc.left = 0;
						_imgSrc.top = 0;
						_imgSrc.right = _bmpNow[cmpNum].getWidth();
						_imgSrc.bottom = _bmpNow[cmpNum].getHeight();
						// 画面中央に表示
						_imgX = (_wndWidth * 0.5f ) - (_imgSrc.right * 0.5f);
						_imgY = (_wndHeight * 0.5f ) - (_imgSrc.bottom * 0.5f);
						_imgDst.left = _imgX;
						_imgDst.top = _imgY;
						_imgDst.right = _imgX + _imgSrc.right;
						_imgDst.bottom = _imgY + _imgSrc.bottom;
						// 実際のsurfaceviewにビットマップを描いていく 
						canvas.drawBitmap(_bmpNow[cmpNum], _imgSrc, _imgDst, _paint);
					}
					break;
				case ANIME_STATE_APP_DOWNLOAD:
				{
					int saveCount = 0;
					
					// 背景画像
					if( _bmpBg[0] != null ){
						// The matrix is applied between save and restore so it does not affect the
						// overlay drawn afterwards.
						saveCount = canvas.getSaveCount();
						canvas.save();

						BitmapDrawable bdrawable =  new BitmapDrawable(_bmpBg[0]);
						bdrawable.setBounds(0,0,bdrawable.getBitmap().getWidth(),bdrawable.getBitmap().getHeight());
						
						// setScale replaces the previous matrix; postTranslate then applies the
						// margins in screen pixels after scaling.
						_dstMatrix.setScale(_dstPar, _dstPar);
						_dstMatrix.postTranslate(_destBgMarginLeft, _destBgMarginTop);

						canvas.concat(_dstMatrix);
						bdrawable.draw(canvas);
						canvas.restoreToCount(saveCount);
					}
	
					if( _bmpBg[1] != null ){
						saveCount = canvas.getSaveCount();
						canvas.save();

						BitmapDrawable bdrawable =  new BitmapDrawable(_bmpBg[1]);
						bdrawable.setBounds(0,0,bdrawable.getBitmap().getWidth(),bdrawable.getBitmap().getHeight());
						
						_dstMatrix.setScale(_dstPar, _dstPar);
						// The slide offset is subtracted in screen pixels because it is added
						// after the scale.
						_dstMatrix.postTranslate(_destBgMarginLeft+ (-(_bgFrameMovePos)), _destBgMarginTop);

						canvas.concat(_dstMatrix);
						bdrawable.draw(canvas);
						canvas.restoreToCount(saveCount);
					}
					
					_paint.reset();

					// NOWLOADING_IMG_NUM - 4 is 5, so the cycle shows download frames 5..8.
					int cmpNum = (_frame / 6) + (NOWLOADING_IMG_NUM-4);
					if( _downloadFin ){
						// ダウンロードが終わっていたらStartを表示
						cmpNum = 0;
						// Alpha drops from 245 at frame 0 to 176 at frame 23, then jumps back, so
						// the start button pulses once per cycle.
						int alph = 245 - _frame*3;
						_paint.setAlpha( alph );
					}
					// 画像の中で切り出す範囲(実画像の横幅分)をセット
					_imgSrc.left = 0;
					_imgSrc.top = 0;
					_imgSrc.right = _bmpNow[cmpNum].getWidth();
					_imgSrc.bottom = _bmpNow[cmpNum].getHeight();
					// 横は中央、縦は画面下部に表示
					_imgX = (_wndWidth * 0.5f ) - (_imgSrc.right * 0.5f);
					// Anchored to the bottom edge, lifted by half the background's top margin.
					_imgY = (_wndHeight - _imgSrc.bottom - _destBgMarginTop * 0.5f);
					// Shifts the progress image left to leave room for the percentage; a 400 px
					// image in a 1080 px window gives _imgX 340 and a shift of 68.
					int offs = (int)(_imgX / 5.0f);
					if( _downloadFin ){
						offs = 0;	
					}
					
					_imgDst.left = _imgX - offs;
					_imgDst.top = _imgY;
					_imgDst.right = _imgX + _imgSrc.right - offs;
					_imgDst.bottom = _imgY + _imgSrc.bottom;
					
					// ボタン選択範囲
					if( _downloadFin ){
						// This assigns the same RectF object rather than a copy, so later changes
						// to _imgDst also move the touch area.
						_touchNextArea = _imgDst;
					}
					
					// 実際のsurfaceviewにビットマップを描いていく 
					canvas.drawBitmap(_bmpNow[cmpNum], _imgSrc, _imgDst, _paint);
					
					if( !_downloadFin ){
						// ダウンロード率
						_paint.reset();

						_paint.setTextSize(35.0f);
						_paint.setColor(Color.rgb(0, 218, 255));
						
						// Text sits 10 px right of the image with its baseline 10 px above the
						// image's bottom.
						_imgX = _imgDst.right + 10;
						_imgY = (_imgDst.bottom - 10);
						canvas.drawText( _downloadNowNum+"%", _imgX, _imgY, _paint);
					}
				}
				break;
				default:
					break;
			}

		}
	}
	
	//no code
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	//no code
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
	}
	//no code
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { 
	}
	
}
