/*
 * Gathers the listener types that screens and services share, as nested members. The abstract
 * classes have empty default bodies, so a listener overrides only the events it needs, while each
 * interface requires all of its methods.
 */
package com.elretro.ap7;

import com.sinch.android.rtc.calling.Call;
import com.elretro.ap7.dto.dtoFantasy;
import com.elretro.ap7.service.ServiceBLE;

public class CustomInterface {
	public interface interfaceAnimate{
		public abstract void TriggerButtonAnimation();
		public abstract void TriggerStopButtonAnimation();
	}
	
	/**
	 * ChatVoiceCall's subclass overrides OnCallStarted and OnCallEnded; its call to super there
	 * reaches the empty body here.
	 */
	public static abstract class OnSinchCallback{
		public void OnClientStarted(){}
		public void OnClientFailed(){}
		public void OnCallStarted(Call call){}
		public void OnCallEnded(Call call){}
		public void OnCalling(Call call){}
		public void OnVideoTracked(Call call){}
	}
	
	public interface OnPatternChanged{
		public abstract void OnPatternChanged(int iTopPosition, int iKMeter);
	}
	
	/**
	 * Connection lifecycle events with no-op defaults; OnError pairs a message with a
	 * ServiceBLE.CALLBACK_ERROR value.
	 */
	public static abstract class OnConnectionCallBacks{
		public void OnConnect(){}
		public void OnConnected(){}
		public void OnDisconnect(){}
		public void OnScan(){}
		public void OnError(String sMessage, ServiceBLE.CALLBACK_ERROR error){}
		public void OnUpdate(String sValue){}
		public void OnRSSIUpdate(int iRSSI){}
	}
	
	public interface interfaceTouchPad{
		void OnUpdateTouchPadListener(String upTrack, String downTrack);
	}
	
	public interface interfaceChat{
		public void RefreshData();
	}
	
	public interface FantasyPlayerListener{
		public void OnMediaPlayerStart(dtoFantasy fantasy);
		public void OnMediaPlayerStop();
		public void OnMediaPlayerPause();
		public void OnMediaPlayerResume();
		public void OnMediaPlayerJump(long iTime);
		public void OnImageChanged(String sPhoto);
	}
	
	public interface VibePlayerListener{
		public void OnMediaPlayerPause();
		public void OnMediaPlayerPlay();
	}
	
	public interface FantasyLikeListener{
		public void OnFantasyLike(int iUserID);
	}
}
