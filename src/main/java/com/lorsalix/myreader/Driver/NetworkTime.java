/*
 * Gets the current time from a UDP time server named in settings and keeps one sync point so that
 * later calls can compute the time locally. getNetworkTime parses the host:port setting and goes
 * through syncTime. syncTime first asks cachedTime to extrapolate from the saved server time, wall
 * clock and elapsed-realtime readings, and otherwise calls requestTime. requestTime starts a
 * TimeRequestThread and polls its volatile fields until there is a result or timeoutMs passes. The
 * four sync* statics are the shared state: reset clears them all, and any zero or null among them
 * counts as not synced.
 */
package com.lorsalix.myreader.Driver;

import android.accounts.NetworkErrorException;
import android.os.SystemClock;

import com.lorsalix.myreader.core.BinaryBuffer;
import com.lorsalix.myreader.core.SettingsStore;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetworkTime 
{

	/**
	 * timeoutMs bounds the whole requestTime call.
	 */
	private static int timeoutMs = 15000;
	//时间误差阈值，不可大于此值
	private static long serverToleranceMs = 10000;
    //时间漂移阈值，不可大于此值
    private static long driftToleranceMs = 10 * 1000;

	public static long 	syncElapsed		 = 0;
	public static long 	syncWallClock	 = 0;
	public static long 	syncServerTime	 = 0;
	public static String syncServer		 = null;

	public static class TimeServer
	{
		public String host;
		public short port;
		public void parse(String info)
		{
			String[] onetime = info.split(":");
			host = onetime[0];
			// Expects host:port. Ports above 32767 are kept as their 16-bit value in the short.
			port = (short) Integer.parseInt(onetime[1]);
		}
	}

	public static TimeServer loadServer()
	{
		TimeServer server = null;
		String info = SettingsStore.getInstance().getString("timeserver", "203.0.113.10:12351");
		if (info != null)
		{
			server = new TimeServer();
			server.parse(info);
		}
		return server;
	}

	public static long getNetworkTime() throws android.accounts.NetworkErrorException
	{
		TimeServer timeServer = loadServer();
		// A configured port of 65535 is stored as -1 in the short, so it is rejected here along
		// with a missing host.
		if (timeServer != null && timeServer.host != null && timeServer.port != -1)
		{
			return queryTime(timeServer.host, timeServer.port);
		}
		else
		{			
			throw new NetworkErrorException("addr or nport is null");
		}
	}

	private static long queryTime(String addr, short port) throws android.accounts.NetworkErrorException
	{
		return syncTime(addr, port);
	}

	private static long syncTime(String addr, short port) throws android.accounts.NetworkErrorException
	{
		long networktimeMs = -1;

		// The sync point is refreshed only when a live request succeeds. A -1 from either path
		// ends in NetworkErrorException.
		long cachedTime = cachedTime(addr);
		if (cachedTime == -1)
		{
			networktimeMs = requestTime(addr, port);
			if (networktimeMs != -1)
			{
				syncServerTime = networktimeMs;
				syncWallClock 	= System.currentTimeMillis();
				syncElapsed 	= elapsedMs();
				syncServer 		= addr;
			}
		}
		else
        {
            networktimeMs = cachedTime;
        }

		if (networktimeMs == -1)
        {
            throw new NetworkErrorException("time get error");
        }

		return networktimeMs;
	}

	/**
	 * Returns -1 and clears the sync point unless it is set, came from the same server, and both
	 * clocks have moved forward by amounts within driftToleranceMs of each other. Example: synced
	 * at wall 1,000, elapsed 500 and server 5,000; now wall 4,000 and elapsed 3,400 give deltas of
	 * 3,000 and 2,900, a 100 ms gap, so the result is 5,000 + 3,000 = 8,000. A wall clock moved 20
	 * s by hand exceeds the 10 s tolerance and forces a new request.
	 */
	private static long cachedTime(String addr)
	{
		long cachedTime = -1;

		if (!isSynced())
		{
            reset();
        }
		else if (!equalsNullSafe(syncServer, addr))
        {
            reset();
        }
		else
        {
            long elapse = elapsedMs();
            long networktimeMs = System.currentTimeMillis();
            if (networktimeMs < syncWallClock)
            {
                reset();
            }
            else if (elapse < syncElapsed)
            {
                reset();
            }
            else
            {
                long elapseRequest = elapse - syncElapsed;
                long elapseWall = networktimeMs - syncWallClock;
                if (Math.abs(elapseRequest - elapseWall) < driftToleranceMs)
                {
                    cachedTime = syncServerTime + elapseWall;
                }
                else
                {
                    reset();
                }
            }
        }

		return cachedTime;
	}

	public static void reset()
	{
		syncElapsed		= 0;
		syncWallClock	= 0;
		syncServerTime	= 0;
		syncServer		= null;
	}

	private static boolean isSynced()
	{
		return !(syncElapsed == 0 || syncWallClock == 0 || syncServerTime == 0 || syncServer == null);
	}

	private static long requestTime(String addr, short port)
	{

		long  networktimeMs = -1;
		long start 		= elapsedMs();
		long result 	= -1;
		long interval 	= 0;
		boolean flag 	= true;

		// The inner loop exits only on a result or when timeoutMs is used up, and either one also
		// ends this loop, so each call starts one request thread.
		while (flag && elapsedMs() - start <  NetworkTime.timeoutMs)
		{
			TimeRequestThread timeRequestThread = new TimeRequestThread(addr, port);
			timeRequestThread.start();
			while (elapsedMs() - start < timeoutMs)
			{
				if (timeRequestThread.synced)
				{
					result = timeRequestThread.result;
					flag = false;
					break;
				}

				try 
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();

					return networktimeMs;
				}
			}

			interval = elapsedMs();
			// The worker checks cancelled only between receives, so join can wait until a pending
			// receive returns or reaches its 10 s socket timeout.
			timeRequestThread.cancelled = true;

			try
			{
				timeRequestThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();

				return networktimeMs;
			}

			// Adds the time spent stopping the worker so that the returned value is current. For
			// example, a reply of 8,000 ms and a 40 ms join give 8,040.
			if (result != -1)
				result = result + (elapsedMs() - interval);
		}		

		networktimeMs = result;
		return networktimeMs;
	}

	public static long elapsedMs()
	{
		return SystemClock.elapsedRealtime();
	}

	public static boolean equalsNullSafe(String a, String b)
	{
		// True when both are null or both are equal strings.
		return !((a == null && b != null) || (a != null && b == null) || (a != null && b != null && !a.equals(b)));
	}

	/**
	 * Worker that sends five requests, then reads up to five replies with a 10 s receive timeout
	 * each. It publishes the first acceptable reply through the volatile result and synced fields
	 * that requestTime polls.
	 */
	static class TimeRequestThread extends Thread 
	{
		public volatile long result = -1;
		String host;
		short port ;
		volatile boolean synced = false;
		public boolean cancelled = false;

		public TimeRequestThread(String host, short port)
		{
			super("RecvThread");
			this.host 	= host;
			this.port 	= port;
		}

		@Override
		public void run()
		{
			super.run();
			DatagramSocket socket 		= null;
			InetAddress ip 			= null;
			DatagramPacket request 	= null;
			DatagramPacket reply 	= null;

			try 
			{
				socket 	= new DatagramSocket();
				ip 		= InetAddress.getByName(host);

				//发送请求包
				for (int i = 0; i < 5; ++i) 
				{
					long localTime = System.currentTimeMillis();

					BinaryBuffer buffer = BinaryBuffer.allocate(200);
					buffer.writeByte((byte)0x01);
					buffer.writeByte((byte)0x01);
					buffer.writeInt((int)(localTime / 1000));//秒数
					buffer.writeInt((int)((localTime % 1000) * 1000));//百万分之秒数

					byte[] dataOut 		= buffer.toBytes(0, buffer.size());
					// Masking turns the short back into the unsigned port; for example, -25536
					// becomes 40000.
					request 			= new DatagramPacket(dataOut, dataOut.length, ip, port & 0xFFFF);
					socket.send(request);
				}

				//接收响应包
				socket.setSoTimeout(10000);
				for (int i = 0; i < 5; ++i)
				{
					if (cancelled)
					{
                        break;
                    }

                    byte[] dataIn = new byte[200];
					reply = new DatagramPacket(dataIn, dataIn.length);
					socket.receive(reply);
					BinaryBuffer buffer = BinaryBuffer.wrap(dataIn);
					//协议号
					buffer.readByte();
					//服务ID
					buffer.readByte();
					//服务器接收请求包秒数
					long sendsecond = buffer.readUInt();
					//服务器接收请求包百万分之秒数
					buffer.readUInt();
					//服务器发送请求包秒数
					long recvsecond = buffer.readUInt();
					//服务器发送请求包百万分之秒数
					long recvuseconds = buffer.readUInt();

					// A reply is accepted only when its first seconds field is within
					// serverToleranceMs/1000 = 10 s of the device's own clock, so a device clock
					// off by more than that rejects every reply. The result is in milliseconds,
					// built from the last pair of fields: 100 s and 250,000 us give 100,250.
					if (Math.abs(System.currentTimeMillis() / 1000 - sendsecond) < NetworkTime.serverToleranceMs / 1000 && !synced)
					{
						result = recvuseconds / 1000 + recvsecond * 1000;
						synced = true;
					}

					Thread.sleep(1);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, including a receive timeout, ends the worker without a result, and
				// requestTime keeps polling until timeoutMs runs out.
				cancelled = true;
			}
			finally 
			{
				if (socket != null)
				{
                    socket.close();
                }
            }
		}
	}
}
