/*
 * Declares the playback operations a renderer device offers on top of DeviceIfc: current and next
 * track, seeking in milliseconds, volume as a percentage, pause and stop commands, a playing flag,
 * model details and remote status queries.
 */
package com.drarano.dsmmedia.dlna;

/**
 * Renderer profile interface
 */
public interface RendererIfc extends DeviceIfc {
	public void setDataSource(MediaObject track);
	public boolean setNextDataSource(MediaObject track);

	public void seekTo(long msec);

	public void getCurrentPosition(boolean isRemote);
	public void getCurrentPosition(boolean isRemote, RendererIfc remoteRenderer);

	public boolean isPlaying();
	public boolean isSeekable();
	
	public boolean isPlayingFlag();
	public void setPlayingFlag(boolean flag);
	
	public String getRendererModelName();
	public String getRendererModelURL();

	public void setRemoteVolume(int percentage);
	public int getRemoteVolume();

	public void pauseCmd();
	public void stopCmd();

	public String getCyberCurrnetData();
	public String getCyberRemoteStatus();
	public String getCyberRemotePositions();
	
	public int getVolume();
	public void setVolume(int percentage);
	
	
}
