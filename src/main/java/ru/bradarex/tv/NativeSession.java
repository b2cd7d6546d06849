/*
 * Runs one emulation core on a dedicated worker thread: run() creates the core, publishes its
 * handle, opens a 48 kHz float AudioTrack, gains audio focus, then loops one core frame per
 * display period. UI and remote callers change input, pause and permission fields under the
 * focusGate monitor and unpark the worker, which rereads them every iteration. frameLock
 * serializes each native frame with snapshot() and restore(), and the handle drops to zero under
 * that lock before the core is destroyed. Losing audio focus pauses the session, and resuming goes
 * through a focus generation that the worker reacquires.
 */
package ru.bradarex.tv;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Debug;
import android.os.Process;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

final class NativeSession implements Runnable {
	/**
	 * Called from the worker thread or the audio-focus callback: metrics every half second,
	 * interrupted when play stops without a user request, failed with the message when run() ends
	 * by an exception while still running.
	 */
	interface Listener {
		void metrics(String text);
		void interrupted();
		void failed(String reason);
	}

	/**
	 * Cleared once the core is created so the array can be collected; diagnostic records whether
	 * it was null.
	 */
	private byte[] rom;
	private final boolean diagnostic;
	private final AudioManager audioManager;
	private final Listener listener;
	private final Runnable render;
	private final CountDownLatch ready=new CountDownLatch(1);
	private final Thread worker;
	private final AudioManager.OnAudioFocusChangeListener focusListener=c->audioFocusChanged(c);
	/**
	 * True only when the core reports one specific engine name; passed to the pacer's draw
	 * decision.
	 */
	private volatile boolean adaptiveVideo;
	final Object frameLock=new Object();
	final FrameImages images=new FrameImages(NativeCore.VIDEO_BYTES);
	private final ByteBuffer audio=ByteBuffer.allocateDirect(NativeCore.AUDIO_SAMPLES*4).order(ByteOrder.nativeOrder());
	/**
	 * Filled by the core each frame: [0] and [1] go to images.publish, [2]*4 is the audio byte
	 * count, [3] is the counter shown as the frame number and returned by restore, [4] is the
	 * screen rate in millionths of hertz, and [5] goes to stats.
	 */
	final long[] metadata=new long[6];
	final AtomicLong rendered=new AtomicLong();
	final AtomicInteger player1=new AtomicInteger();
	final AtomicInteger player2=new AtomicInteger();
	/**
	 * Inputs actually sent to the core in the last frame, after pulses are merged and opposite bit
	 * pairs are cleared.
	 */
	volatile int lastInput1;
	volatile int lastInput2;
	// Импульсы исключают потерю короткого нажатия между обычными кадровыми опросами ввода.
	private final AtomicInteger pulse1=new AtomicInteger();
	private final AtomicInteger pulse2=new AtomicInteger();
	/**
	 * Zero until the core exists and again after it is destroyed; isAlive and awaitReady rely on
	 * this.
	 */
	private volatile long coreHandle;
	private volatile boolean running=true;
	private volatile boolean paused;
	/**
	 * Cleared by allow(false), which forces a pause and blocks every resume path until it is set
	 * again.
	 */
	private volatile boolean allowed=true;
	private volatile boolean remote;
	private volatile long inputAt;
	private volatile float volume=.7f;
	private final FrameStats stats=new FrameStats();
	private final AudioFocusGate focusGate=new AudioFocusGate();
	private final FramePacer pacer=new FramePacer();
	/**
	 * Starts true and is set on every pause, so the first frame after a pause resets the pacer.
	 */
	private final AtomicBoolean resetVideoPacing=new AtomicBoolean(true);
	private volatile AudioTrack track;
	private String audioDescription="";
	private volatile String startupError;
	private long audioWatchdogs;

	NativeSession(byte[] rom, AudioManager audioManager, Listener listener, Runnable render) {
		this.rom=rom;
		diagnostic=rom==null;
		this.audioManager=audioManager;
		this.listener=listener;
		this.render=render;
		worker=new Thread(this, "BradaRex-emulation");
	}
	void start() { worker.start(); }
	boolean isPaused() { return paused; }
	boolean isAlive() { return running&&coreHandle!=0; }
	String failure() { return startupError==null?"":startupError; }

	/**
	 * Only negative change codes pause the session; the listener is notified outside the lock.
	 */
	void audioFocusChanged(int change) { if(change<0) { synchronized(focusGate) { focusGate.lost(); pause(true); } listener.interrupted(); } }
	/**
	 * Pausing cancels any pending focus resume. Unpausing while the gate is blocked instead
	 * requests a resume and stays paused, leaving the worker to reacquire focus and clear paused.
	 * Held inputs and pulses are cleared either way, so no key stays pressed across the change.
	 */
	void pause(boolean value) {
		synchronized(focusGate) {
			if(value) focusGate.cancel();
			else if(focusGate.blocked()) { focusGate.requestResume(); value=true; }
			player1.set(0); player2.set(0); pulse1.set(0); pulse2.set(0); paused=value;
			if(value) resetVideoPacing.set(true);
		}
		LockSupport.unpark(worker);
	}
	/**
	 * running goes false first so the worker's checks and waitActive exit; pause and interrupt
	 * then wake it.
	 */
	void stop() { running=false; pause(true); worker.interrupt(); }
	void allow(boolean value) { synchronized(focusGate) { allowed=value; if(!value) pause(true); } LockSupport.unpark(worker); }
	/**
	 * Waits up to 20 s for run() to publish a handle or finish; a zero handle afterwards means
	 * startup failed or the session already ended, and the stored error is reported when there is
	 * one.
	 */
	void awaitReady() throws Exception {
		if(!ready.await(20,TimeUnit.SECONDS)) throw new IllegalStateException("Ядро не ответило.");
		if(coreHandle==0) throw new IllegalStateException(startupError==null?"Игра уже закрыта.":startupError);
	}

	/**
	 * Each call refreshes the timestamp even when it pauses. A pulse keeps bits newly pressed
	 * relative to the held state: held 0b0000 and input 0b0010 add 0b0010 to the pulse, so a
	 * release arriving before the next frame still lets that frame see the press once. Remote
	 * input also unpauses unless focus is blocked.
	 */
	void remoteInput(int input1, int input2, boolean pauseRequested) {
		synchronized(focusGate) {
			remote=true; inputAt=System.nanoTime();
			if(pauseRequested || !allowed) { pause(true); return; }
			if(focusGate.blocked()) return;
			pulse1.set(pulse1.get()|(input1&~player1.get())); pulse2.set(pulse2.get()|(input2&~player2.get()));
			player1.set(input1); player2.set(input2); paused=false;
		}
		LockSupport.unpark(worker);
	}
	void requestFocusResume() {
		synchronized(focusGate) { if(running&&allowed) focusGate.requestResume(); }
		LockSupport.unpark(worker);
	}
	void volume(float value) { volume=value; }

	/**
	 * Applies only after remote input has been seen: 250 ms without a call clears held keys and
	 * pulses, and 800 ms pauses an unpaused session and reports an interruption.
	 */
	private void expireInput() {
		if(!remote) return;
		long age=System.nanoTime()-inputAt;
		if(age>250_000_000L) { player1.set(0); player2.set(0); pulse1.set(0); pulse2.set(0); }
		if(age>800_000_000L && !paused) { pause(true); listener.interrupted(); }
	}

	/**
	 * Saves under frameLock so the state never changes mid-frame; the handle is rechecked because
	 * the worker may have destroyed the core after awaitReady returned.
	 */
	byte[] snapshot() throws Exception { awaitReady(); synchronized(frameLock) { if(coreHandle==0) throw new IllegalStateException("Игра уже закрыта."); return NativeCore.save(coreHandle); } }
	/**
	 * Pauses first so the worker stops stepping, restores under frameLock, rereads the engine name
	 * for adaptiveVideo, and stores the returned counter in metadata[3] for display.
	 */
	long restore(byte[] state) throws Exception {
		awaitReady(); pause(true);
		synchronized(frameLock) {
			if(coreHandle==0) throw new IllegalStateException("Игра уже закрыта.");
			long frame=NativeCore.restore(coreHandle,state);
			adaptiveVideo="ClownMDEmu".equals(NativeCore.engineName(coreHandle));
			metadata[3]=frame; return frame;
		}
	}

	private AudioTrack audioTrack() {
		int min=AudioTrack.getMinBufferSize(48000,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_FLOAT);
		if(min<=0) throw new IllegalStateException("Телевизор не поддерживает PCM float 48 кГц.");
		// At least 19200 bytes, rounded up to a multiple of 8, one stereo float frame: a minimum
		// of 20001 becomes 20008.
		int size=((Math.max(min,19200)+7)/8)*8;
		AudioTrack.Builder builder=new AudioTrack.Builder()
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
				.setAudioFormat(new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build())
				.setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(size);
		// К быстрому пути допускается только выход, который сам объявляет нативные 48 кГц.
		int nativeRate=0; if(audioManager!=null) try { nativeRate=Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)); } catch(NumberFormatException ignored) {}
		// A missing or non-numeric rate property leaves nativeRate at 0, which keeps the default
		// performance mode.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && nativeRate==48000) builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
		AudioTrack t=builder.build();
		if(t.getState()!=AudioTrack.STATE_INITIALIZED) { t.release(); throw new IllegalStateException("Не удалось открыть звуковой выход."); }
		String performance=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?String.valueOf(t.getPerformanceMode()):"н/д";
		audioDescription="Аудио: буфер "+t.getBufferSizeInFrames()+" кадров · 48000 Гц · native "+nativeRate+" Гц · режим "+performance;
		return t;
	}
	/**
	 * Gives up if the session is stopped, disallowed, paused without clearPause, or if the
	 * generation has changed. The focus request runs outside the lock, and complete() then decides
	 * whether its result still applies; only after that does clearPause unpause.
	 */
	private boolean acquireFocus(long generation, boolean clearPause) {
		synchronized(focusGate) { if(!running || !allowed || (!clearPause&&paused) || generation!=focusGate.generation()) return false; }
		boolean granted=audioManager!=null && audioManager.requestAudioFocus(focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		synchronized(focusGate) { if(!focusGate.complete(generation,granted,running&&allowed)) return false; if(clearPause) paused=false; return true; }
	}
	/**
	 * Failure is fatal only while the session still wants to play; a pause or stop during the
	 * request makes it a silent no-op.
	 */
	private void focus() { if(!acquireFocus(focusGate.generation(),false) && running && !paused && allowed) throw new IllegalStateException("Система не разрешила воспроизведение звука. Вернись в приложение и повтори запуск."); }
	/**
	 * Polls every 20 ms until play is possible; false means stop() was called.
	 */
	private boolean waitActive() { while(running&&(paused||!allowed)) LockSupport.parkNanos(20_000_000L); return running; }

	@Override public void run() {
		long core=0; int remaining;
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			core=rom!=null?NativeCore.create(rom,48000):NativeCore.createDiagnostic(48000);
			adaptiveVideo="ClownMDEmu".equals(NativeCore.engineName(core));
			rom=null;
			// The handle is published under frameLock and only then is ready released, so
			// awaitReady callers see it.
			synchronized(frameLock) { coreHandle=core; }
			ready.countDown();
			// The track is opened and focus requested only once the session is unpaused and
			// allowed.
			if(!waitActive()) return;
			track=audioTrack();
			if(!waitActive()) return;
			focus();
			// Preroll threshold in bytes: the buffer's frames capped at 960, times 8 bytes per
			// stereo float frame; a 4800-frame buffer gives 7680.
			AudioPreroll preroll=new AudioPreroll(Math.max(1,Math.min(track.getBufferSizeInFrames(),960))*8);
			long nextFrame=System.nanoTime(), lastReport=0; float lastVolume=-1; boolean wasPaused=false;
			while(running) {
				if(!allowed) pause(true);
				long recovered=focusGate.takeResume();
				// A non-negative generation means a resume was requested; failing to regain focus
				// pauses again.
				if(recovered>=0 && !acquireFocus(recovered,true)) { pause(true); listener.interrupted(); }
				expireInput();
				// Entering a pause stops and flushes audio and restarts the preroll, so playback
				// resumes only after the track is refilled.
				if(paused) { if(!wasPaused) { track.pause(); track.flush(); preroll.reset(); } wasPaused=true; LockSupport.parkNanos(20_000_000L); continue; }
				// After a pause the schedule restarts from now instead of catching up on missed
				// frames.
				if(wasPaused) { nextFrame=System.nanoTime(); stats.clear(); wasPaused=false; }
				long frameBegin=System.nanoTime();
				long waitNanos, cpuNanos; boolean videoFrame;
				synchronized(frameLock) {
					if(!running||paused||!allowed) continue;
					waitNanos=System.nanoTime()-frameBegin;
					if(resetVideoPacing.getAndSet(false)) pacer.reset();
					// A rate of 60_000_000 gives 16_666_666 ns; until the core reports a rate,
					// 16_683_350 ns is used.
					long frameDuration=metadata[4]>0 ? (long)(1_000_000_000_000_000.0/metadata[4]) : 16_683_350L;
					videoFrame=pacer.draw(System.nanoTime(),nextFrame,frameDuration,adaptiveVideo);
					int input1,input2;
					synchronized(focusGate) {
						if(!running||paused||!allowed) continue;
						int kept1=player1.get(); int kept2=player2.get();
						// Held keys are dropped if remote input is already stale at this point.
						if(remote && System.nanoTime()-inputAt>250_000_000L) { pulse1.set(0); pulse2.set(0); kept1=kept2=0; }
						// Pulses are consumed here, so each recorded press reaches exactly one
						// frame.
						input1=kept1|pulse1.getAndSet(0); input2=kept2|pulse2.getAndSet(0);
						// If both bits of pair 0–1 or pair 2–3 are set, both are cleared: 0b0111
						// becomes 0b0100.
						if((input1&3)==3) input1&=~3; if((input1&12)==12) input1&=~12;
						if((input2&3)==3) input2&=~3; if((input2&12)==12) input2&=~12;
						lastInput1=input1; lastInput2=input2;
					}
					// Thread CPU time covers the native frame and the publish copy.
					long threadStart=Debug.threadCpuTimeNanos();
					NativeCore.frameSelected(core,input1,input2,images.writable(),audio,metadata,videoFrame);
					if(videoFrame) images.publish((int)metadata[0],(int)metadata[1],metadata[3]);
					cpuNanos=Debug.threadCpuTimeNanos()-threadStart;
				}
				if(!running||paused||!allowed) continue;
				// render runs outside frameLock, and the pacer is given the whole frame time.
				if(videoFrame) { render.run(); pacer.worked(System.nanoTime()-frameBegin); }
				float liveVolume=volume;
				if(liveVolume!=lastVolume) { track.setVolume(liveVolume); lastVolume=liveVolume; }
				remaining=(int)(metadata[2]*4L); audio.position(0); audio.limit(remaining);
				// Writes are non-blocking, and a zero-byte write waits 1 ms. Past the 100 ms
				// deadline the track is flushed, the rest of this frame's audio is dropped and a
				// watchdog reset is counted.
				long deadline=System.nanoTime()+100_000_000L;
				while(running&&!paused&&allowed&&remaining>0) {
					expireInput();
					if(paused||!allowed) break;
					if(System.nanoTime()>deadline) { track.pause(); track.flush(); preroll.reset(); audioWatchdogs++; break; }
					int written=track.write(audio,remaining,AudioTrack.WRITE_NON_BLOCKING);
					if(written<0) { if(!running||paused) break; throw new IllegalStateException("Ошибка звукового выхода: "+written); }
					// Playback starts once the preroll accepts, unless a pause or focus block
					// arrived meanwhile; in that case the preroll restarts and the write stops.
					if(preroll.accept(written,remaining)) synchronized(focusGate) { if(!running||paused||!allowed||focusGate.blocked()) { preroll.reset(); break; } track.play(); }
					if(written==0) LockSupport.parkNanos(1_000_000L); else remaining-=written;
				}
				long frameEnd=System.nanoTime();
				double screenRate=metadata[4]/1_000_000.0;
				stats.record(frameEnd,metadata[5],screenRate,rendered.get(),cpuNanos,waitNanos);
				// Metrics are sent at most once every 500 ms.
				if(frameEnd-lastReport>=500_000_000L) {
					FrameStats.Report report=stats.report();
					String underruns=Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?String.valueOf(track.getUnderrunCount()):"н/д";
					listener.metrics(String.format(Locale.US,"%s · %s\nСкорость %.1f%% · цель %.2f кадр/с\nЭмуляция %.1f · вывод %.1f кадр/с\nЯдро: время %.2f мс · p95 %.2f мс\nПоток CPU: %.2f мс/кадр (с копированием)\nОжидание буфера: %.2f мс\nКадр %d · пропуски звука %s\nПропущено прорисовок: %d\n%s · сбросы watchdog %d",diagnostic?"СИНТЕТИЧЕСКАЯ ПРОВЕРКА ВЫВОДА":"НАТИВНАЯ ИГРА",NativeCore.engineName(core),report.speedPercent,report.targetFps,report.fps,report.renderFps,report.meanCoreMs,report.p95CoreMs,report.meanThreadCpuMs,report.meanBufferWaitMs,metadata[3],underruns,pacer.skipped(),audioDescription,audioWatchdogs));
					lastReport=frameEnd;
				}
				long period=(long)(1_000_000_000.0/screenRate);
				nextFrame+=period;
				// More than four periods behind, over about 67 ms at 60 Hz, restarts the schedule
				// from now instead of running frames back to back.
				if(frameEnd-nextFrame>period*4L) nextFrame=frameEnd;
				while(running&&!paused&&nextFrame-System.nanoTime()>0) LockSupport.parkNanos(nextFrame-System.nanoTime());
			}
		} catch(Throwable t) {
			// The message is kept for failure() and awaitReady; the listener hears it only when
			// the session was not being stopped.
			startupError=t.getMessage()==null?t.toString():t.getMessage();
			if(running) listener.failed(startupError);
		} finally {
			// ready is released here too, so awaitReady wakes at once when creation fails.
			running=false; ready.countDown();
			AudioTrack released=track; track=null;
			if(released!=null) { try { released.pause(); released.flush(); } catch(IllegalStateException ignored) {} released.release(); }
			if(audioManager!=null) audioManager.abandonAudioFocus(focusListener);
			// The handle is zeroed under frameLock before destroy, so snapshot and restore never
			// use a destroyed core.
			synchronized(frameLock) { coreHandle=0; if(core!=0) NativeCore.destroy(core); }
		}
	}
}
