package game;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;

import data.GameStateBuffer;

import java.util.EmptyStackException;
import java.util.NoSuchElementException;

public final class SoundManager implements MediaListener {
	/**
	 * This single instance is the MediaListener for every presenter, so all channel events reach
	 * mediaAction.
	 */
	private static SoundManager instance = new SoundManager();
	
	//サウンドリソース
	private static AudioPresenter[] presenters;

	private static int channelCount;	//ch数
	private static int[] volumeTable; 	//各ボリューム・レベル毎のボリューム値
	private static int volumeIndex;		//現在の音量
	private static int[] channelVolumes;//各ｃｈのボリューム・レベル
	private static boolean[] channelLooping;//各ｃｈのループ設定
	private static int[] channelStates;
	private static MediaSound[] channelSounds;
	
	//音量フェード用変数
    public static int fadeTarget;
    public static int fadeCurrent;
	public static int fadeStep;
    public static boolean fading;
	
	// スタティックイニシャライザ
	static {
		channelCount = 0;
		
		// Volume levels 0 to 3 map to these percentages of each channel's own volume.
		volumeTable = new int[] { 0, 40, 70, 100 };

		// 初期の音量レベル
		volumeIndex = 3;

		// Four channels, each with its own AudioPresenter; every channel index passed in must be 0
		// to 3.
		channelCount = 4;

		// チャンネル数分のAudioPresenterを作成
		presenters = new AudioPresenter[channelCount];
		for(int i = 0;i < channelCount; i++){
			presenters[i] = AudioPresenter.getAudioPresenter();
			presenters[i].setMediaListener(instance);
		}

		channelVolumes = new int[channelCount];
		channelLooping = new boolean[channelCount];
		channelSounds = new MediaSound[channelCount];
		channelStates = new int[channelCount];

		fading = false;
	}
	
	/**
	 * 定常ループ再生：ループ再生します.<br>
	 * 開始位置指定は無く常に0から再生.
	 * 
	 * @param channel 再生するチャンネル
	 * @param sound 再生するサウンド
	 * @param volume 音量
	 * @return 再生に成功した場合はtrue
	 */
	public static boolean playLoop(int channel, MediaSound sound, int volume) {
		return startSound(channel, sound, volume, 0, true);
	}
	
	/**
	 * 定常ループ再生(開始位置指定)：ループ再生します.
	 * 
	 * @param channel 再生するチャンネル
	 * @param sound 再生するサウンド
	 * @param volume 音量
	 * @param offset 開始位置
	 * @return 再生に成功した場合はtrue
	 */
	public static boolean playLoopFrom(int channel, MediaSound sound, int volume, int offset) {
		return startSound(channel, sound, volume, offset, true);
	}
	
	/**
	 * 単発再生(開始位置指定無し)：初めから1回のみ再生します.
	 * 
	 * @param channel 再生するチャンネル
	 * @param sound 再生するサウンド
	 * @param volume 音量
	 * @return 再生に成功した場合はtrue
	 */
	public static boolean playOnce(int channel, MediaSound sound, int volume) {
		return startSound(channel, sound, volume, 0, false);
	}
	
	/**
	 * 単発再生(開始位置指定)：1回のみ再生します.
	 * 
	 * @param channel 再生するチャンネル
	 * @param sound 再生するサウンド
	 * @param volume 音量
	 * @param offset 開始位置
	 * @return 再生に成功した場合はtrue
	 */
	public static boolean playOnceFrom(int channel, MediaSound sound, int volume, int offset) {
		return startSound(channel, sound, volume, offset, false);
	}


	/**
	 * サウンドを再生します.
	 * 
	 * @param channel 再生するチャンネル
	 * @param sound 再生するサウンド
	 * @param volume 音量
	 * @param position 開始位置
	 * @param looping ループ再生する場合はtrue
	 * @return 再生に成功した場合はtrue
	 */
	private static boolean startSound(int channel, MediaSound sound, int volume, int position, boolean looping) {
		boolean ret = prepare(channel, sound);
		if (ret == false)
			return ret;
		
		try {
			// ボリュームを設定
			setChannelVolume(channel, volume);
			
			// 既に同じサウンドがセットされていればループ設定のみ更新する
			if(channelSounds[channel] == sound && (channelStates[channel] == -1 || channelStates[channel] == 1)) {
				// If the same looping sound is still playing on this channel, it keeps playing without
				// a restart, and only its volume and loop flag change. Only looping sounds are
				// recorded here, so a one-shot sound always restarts, and so does one that has ended.
				channelLooping[channel] = looping;
				return true;
			}
			
			// 再生する
			ret = startPlayback(channel, position);
			if (ret == false)
				return ret;

			channelLooping[channel] = looping;

			if (looping)
				channelSounds[channel] = sound;
		} catch (Exception e) {
			String Diag03 = "Error:" + "\n" + e;
		} catch(Error e) {
			String Diag04 = "Error:" + "\n" + e;
		} catch (Throwable t) {
			String Diag05 = "Error:" + "\n" + t;
		}
		
		return ret;
	}
	
	/**
	 * サウンドを停止します.
	 * presenters[channel]の無効状態判断を行う為、
	 * 念の為 try～catch にくるみました。
	 * 
	 * @param channel 停止するチャンネル
	 * @return 停止に成功した場合はtrue
	 */
	public static boolean stop(int channel) {
		try {
			presenters[channel].pause();
			presenters[channel].stop();
			// -2 marks a stop made here. Clearing the sound means the next startSound plays the
			// sound again instead of skipping it.
			channelStates[channel] = -2; // 停止状態にしておく
			channelLooping[channel] = false;
			channelSounds[channel] = null;
		} catch (Exception e) {
			return false;
		} catch(Error e) {
			return false;
		} catch (Throwable t) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 全てのサウンドを停止します.
	 * 
	 * @return 停止に成功した場合はtrue
	 */
	public static boolean stopAll() {
		for (int number = 0; number < channelCount; number++) {
			// This stops at the first failure, so later channels are left as they are.
			if(!stop(number)) return false;
		}
		return true;
	}
	
	
	/**
	 * ボリューム・レベルを設定します.
	 * 
	 * @param level ボリューム・レベル(0～3)
	 */
	public static void setVolumeLevel(int level) {
		// Levels above 3 are clamped to 3.
		if (level >= volumeTable.length) {
			level = volumeTable.length - 1;
		}
		volumeIndex = level;
		for(int ch = 0; ch < channelCount; ch++)
			applyVolume(ch);
	}
	
	/**
	 * チャンネルのボリュームを設定します.
	 * 
	 * @param channel 設定するチャンネル
	 * @param level ボリューム(0～100)
	 */
	public static void setChannelVolume(int channel, int level) {
		channelVolumes[channel] = level;
		applyVolume(channel);
	}
	
	
	/**
	 * ボリュームのフェードを開始します.
	 * 
	 * @param channel フェードするチャンネル
	 * @param volume 目標ボリューム
	 * @param step 1回あたりの変化量
	 */
	public static void fadeTo(int channel, int volume, int step) {
		// There is one fade state shared by all channels. A new fade replaces any running one, and
		// updateFade must be called with the same channel.
		fadeCurrent = channelVolumes[channel];
		fadeTarget = volume;
		fading = true;
		fadeStep = step;
	}	
	
	/**
	 * Returns 0 when no fade is running, 1 after a step, and 2 on the call that finishes the fade.
	 * For example, from 100 to 0 with a step of 30, the calls set 70, 40 and 10, and the fourth
	 * call sets 0 and returns 2.
	 */
	public static int updateFade(int channel)	{
		if (fading == false) return 0;
		
		//音量を下げる場合
		if (fadeCurrent > fadeTarget)	{
			fadeCurrent-=fadeStep;
			if (fadeCurrent <= fadeTarget) fadeCurrent = fadeTarget;
		}
		
		//音量を上げる場合
		if (fadeCurrent < fadeTarget)	{
			fadeCurrent+=fadeStep;
			if (fadeCurrent >= fadeTarget) fadeCurrent = fadeTarget;
		} else if (fadeCurrent == fadeTarget) {	
			fading = false;
			setChannelVolume(channel, fadeCurrent);
			// The target volume has already been applied. The stored channel level then becomes
			// 100, so the next applyVolume on this channel plays at full level.
			channelVolumes[channel] = 100;

			return 2;
		}

		setChannelVolume(channel, fadeCurrent);
		
		return 1;
	}
	
	/**
	 * サウンドをセットします.
	 * 
	 * @param channel セットするチャンネル
	 * @param sound セットするサウンド
	 * @return セットに成功した場合はtrue
	 */
	private static boolean prepare(int channel, MediaSound sound) {
		// サウンドを取得
		if (sound == null) {
			return false;
		}

		boolean ret = true;
		
		// When the presenter already holds an equal sound, nothing is reset or stopped here.
		if (presenters[channel].getMediaResource() == null) {
			// MediaPresenterが初期状態(サウンドが一度もセットされていない)の場合
			presenters[channel].setSound(sound);
		} else if (!presenters[channel].getMediaResource().equals(sound)) {
			// Any throw while swapping sounds makes prepare return false, and the channel may then
			// hold no usable sound.
			try {
				// 既に違うサウンドをセット済の場合は一度停止してからセットする
				stop(channel);

				// 新しいサウンドをセット
				presenters[channel].setSound(sound);
			} catch (OutOfMemoryError e) {
				return false;
			} catch (VirtualMachineError e) {
				return false;
			} catch (ArithmeticException e) {
				return false;
			} catch (ArrayStoreException e) {
				return false;
			} catch (ClassCastException e) {
				return false;
			} catch (EmptyStackException e) {
				return false;
			} catch (IllegalArgumentException e) {
				return false;
			} catch (IllegalMonitorStateException e) {
				return false;
			} catch (IndexOutOfBoundsException e) {
				return false;
			} catch (NegativeArraySizeException e) {
				return false;
			} catch (NoSuchElementException e) {
				return false;
			} catch (NullPointerException e) {
				return false;
			} catch (SecurityException e) {
				return false;
			} catch (RuntimeException e) {
				return false;
			} catch (Exception e) {
				return false;
			} catch (Error e) {
				return false;
			} catch (Throwable t) {
				return false;
			}
			}

		return ret;
	}
	
	private static boolean startPlayback(int channel, int position) {
		boolean ret = true;
		try {
			// 再生する
			presenters[channel].play(position);
			// -1 marks a play request made here. Later media events overwrite it through
			// mediaAction.
			channelStates[channel] = -1;
		}  catch (OutOfMemoryError e) {
			ret = false;
			String Diag06 = "" + e;
		} catch (VirtualMachineError e) {
			ret = false;
			String Diag07 = "" + e;
		} catch (Error e) {
			ret = false;
			String Diag08 = "" + e;
		} catch (Exception e) {
			ret = false;
		} catch (Throwable e) {
			ret = false;
			String Diag09 = "" + e;
		}
		return ret;
	}
	
	private static void applyVolume(int channel) {
		int volume = channelVolumes[channel];
		try {
		// For example, a channel volume of 80 at level 2 (70) gives 80*70/100 = 56, clamped to the
		// range 0 to 100.
		volume = volume * volumeTable[volumeIndex] / 100;
		if(volume < 0) volume = 0;
		if(volume > 100) volume = 100;
		// 音量属性を設定
		presenters[channel].setAttribute(4, volume);
		} catch (Exception e) {
			String Diag10 = "Error: " + "\n" + e;
		} catch(Error e) {
		} catch (Throwable e) {
		}
	}

	/**
	 * 全サウンドを復帰します.
	 * ループ設定のチャンネルは再生し、それ以外は停止します.
	 */
	public static void resumeAll() {
		try {
			// Looping channels restart from position 0, not from where they paused. Other channels
			// are stopped and marked 2, which replaces the -2 set by stop.
			for (int channel = 0; channel < channelCount; channel++)
				if (channelLooping[channel])
					startPlayback(channel, 0);
				else {
					stop(channel);
					channelStates[channel] = 2;
				}
		} catch (Exception e) {
			// 念のためエラー処理をかけておきます
			String Diag11 = "" + e;
		} catch(Error e) {
			// 上に同じく
		} catch (Throwable t) {
			// 上に同じく
		}
	}

	/**
	 * メディアイベント発生時に呼び出されます.
	 * 
	 * @param player イベントが発生したプレーヤー
	 * @param event イベントの種類
	 * @param eventData イベントの付加データ
	 */
	public final void mediaAction(MediaPresenter player, int event, int eventData) {
		try {
		for (int i = 0;i < presenters.length; i++) {
			// The state of the channel whose presenter raised the event becomes the raw event
			// code.
			if (player.equals(presenters[i])) {
				channelStates[i] = event;
			}
		}
		} catch (Exception e) {
			String Diag12 = "" + e;
		} catch(Error e) {
		} catch (Throwable e) {	
		}
	}

	public static int getVolumeLevel() {
		return volumeIndex;
	}

	public static int getChannelState(int channel) {
		// Possible values are -1 after play, -2 after stop, 2 after resumeAll stops the channel,
		// or otherwise the last media event code.
		return channelStates[channel];
	}

	public static int toggleVolume() {
		try {
			// Unmuting restores the level returned by GameStateBuffer.loadFlag(), and any other
			// level mutes. The return value is the new level, even if a later step throws.
			if (volumeIndex == 0)
				volumeIndex = GameStateBuffer.loadFlag();
			else
				volumeIndex = 0;

			for(int ch = 0; ch < channelCount; ch++)
				applyVolume(ch);
			GameStateBuffer.saveSettingByte(0);
		} catch (Exception e) {
			String Diag14 = "" + e;
		} catch(Error e) {
		} catch (Throwable e) {
		}

		return volumeIndex;
	}
}
