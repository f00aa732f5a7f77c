/*
 * Runs queued HTTP GET requests over non-blocking socket channels on a fixed pool of worker
 * threads and reports each result through a caller-supplied Handler. get stores each task under an
 * increasing id in a shared all-tasks map and in one of three priority queues. Each TaskThread
 * loop asks getNextTask for work; getNextTask caps in-flight requests at Desc.nMaxHttpSize and
 * rotates between the queues by fixed quotas. A worker owns its Selector and per-channel maps. It
 * connects, writes a hand-built request, and feeds the accumulated reply to getFormat until a full
 * response parses, then calls onSuccess or onFailure, then onFinish, then taskComplete. A 3xx
 * reply with a usable Location header is queued again under the same id instead of finishing.
 */
package com.lorsalix.myreader.HttpDispatcher;

import com.lorsalix.myreader.core.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class HttpDispatcher {

	/******************************************************************************************
	 * Externally exposed definitions
	 *****************************************************************************************/
	public enum HTTP_PRIORITY
	{
		/**
		 * get and insertTask queue only HIGH, NORMAL and LOW. A task given INVALID or COUNT is
		 * stored in the all-tasks map but placed in no queue, so no worker ever takes it.
		 */
		INVALID(0),
		NORMAL(1),
		HIGH(2),
		LOW(3),
		COUNT(4);

		@Override
		public String toString() {

			String str;

			// Maps the stored number back to a name; any value outside 1 to 4 prints INVALID.
			switch(nValue)
			{
			case 1: str="NORMAL"; break;
			case 2: str="HIGH"; break;
			case 3: str="LOW"; break;
			case 4: str="COUNT"; break;
			default: str="INVALID"; break;
			}

			return str;
		}

		/**
		 * Read only by toString; the scheduler switches on the constants themselves.
		 */
		private int nValue;
		HTTP_PRIORITY(int nValue)
		{
			this.nValue = nValue;
		}
	}

	public enum HTTP_RESULT_TYPE
	{
		/**
		 * onFailure gets FAIL_LOGIC_ERROR for status 500 only and FAIL_HTTP_CODE_ERROR for any
		 * other status outside 200-399. FAIL_HOST_IS_INVALID means a 3xx had no parsable Location.
		 * FAIL_HTTP_READ_TIME_OUT means no complete response arrived before the timeout or before
		 * the peer closed.
		 */
		INVALID(0),
		SUCCESS(1),
		FAIL_CHANNEL_OPEN_ERROR(2),
		FAIL_CHANNEL_CONN_ERROR(3),
		FAIL_HOST_IS_INVALID(4),
		FAIL_HTTP_CODE_ERROR(5),
		FAIL_HTTP_READ_TIME_OUT(6),
		FAIL_NETWORK_ERROR(7),
		FAIL_EXCEPTION(8),
		FAIL_LOGIC_ERROR(9),
		COUNT(10);

		@Override
		public String toString() {

			String str;

			switch(nValue)
			{
			case 1: str="SUCCESS"; break;
			case 2: str="FAIL_CHANNEL_OPEN_ERROR"; break;
			case 3: str="FAIL_CHANNEL_CONN_ERROR"; break;
			case 4: str="FAIL_HOST_IS_INVALID"; break;
			case 5: str="FAIL_HTTP_CODE_ERROR"; break;
			case 6: str="FAIL_HTTP_READ_TIME_OUT"; break;
			case 7: str="FAIL_NETWORK_ERROR"; break;
			case 8: str="FAIL_EXCEPTION"; break;
			case 9: str="FAIL_LOGIC_ERROR"; break;
			case 10: str="COUNT"; break;

			default: str="INVALID"; break;
			}

			return str;
		}

		private int nValue;
		HTTP_RESULT_TYPE(int nValue)
		{
			this.nValue = nValue;
		}
	}

	/**
	 * Response headers reach the Handler as these. Names keep their original case, and values keep
	 * the space that follows the colon.
	 */
	public interface Header {
		/**
		 * Returns the name of this header element.
		 */
		String getName();

		/**
		 * Returns the value of this header element.
		 */
		String getValue();

	}

	public static class Url {
		/**
		 * host, without 'http'
		 */
		public String strHost;

		/**
		 * Stored as a short, so ports above 32767 are held as negative values. The connect call
		 * and the Host header mask with 0xFFFF, so 65535 is kept as -1 but still connects to
		 * 65535.
		 */
		public short nPort;

		/**
		 * request path with query
		 */
		public String strParam;

		/**
		 * Extra request headers. Each pair is written as a "key: value" line after the fixed
		 * headers, in sorted key order because the map is a TreeMap. Setting a key again replaces
		 * its value.
		 */
		public void setProperty(String strKey,String strValue)
		{
			mapProperty.put(strKey, strValue);
		}

		public String getProperty(String strKey)
		{
			// A naturally ordered TreeMap throws on a null lookup, so a null key returns null here
			// instead.
			if (strKey == null)
			{
				return null;
			}

			return mapProperty.get(strKey);
		}

		private TreeMap<String, String> mapProperty = new TreeMap<String, String>();

		public boolean fromString(String url) {

			try {

				if (!url.contains("//")) {
					return false;
				}

				final String SPLIT_SPLASH="//";
				final String SPLIT_SLASH="/";
				final String SPLIT_COLON=":";

				String [] arrSplitAll=url.split(SPLIT_SPLASH);

				if (arrSplitAll.length!=2)
				{
					return false;
				}

				String strContent=arrSplitAll[1];
				int nFirstSlashIndex=strContent.indexOf(SPLIT_SLASH);
				String strHostTmp=null;

				if (!strContent.contains(SPLIT_SLASH))
				{
					strParam=SPLIT_SLASH;
					strHostTmp=arrSplitAll[1];
				}
				else
				{
					strHostTmp=strContent.substring(0, nFirstSlashIndex);
					strParam=strContent.substring(nFirstSlashIndex);
				}

				// Only the first two colon-separated parts are used, so "host:81:x" takes port 81.
				// "host:" has no second part, throws, and returns false.
				if (strHostTmp.contains(SPLIT_COLON))
				{
					String [] arrHost=strHostTmp.split(SPLIT_COLON);
					strHost=arrHost[0];
					int nPortValue=Integer.parseInt(arrHost[1]);
					if (nPortValue<0||nPortValue>0xFFFF)
					{
						return false;
					}
					nPort=(short)nPortValue;
				}
				else
				{
					strHost=strHostTmp;
					// A URL with no port gets 80.
					nPort=80;
				}

			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		public String toString()
		{
			return String.format(Locale.ENGLISH,"%s:%d/%s", strHost,nPort,strParam);
		}
	}

	/**
	 * Settings passed to initialize. The defaults are one worker, 100 concurrent requests and a
	 * 15000 ms timeout.
	 */
	public static class Desc {
		/**
		 * Thread pool size
		 */
		public int nPoolSize;

		/**
		 * Maximum number of concurrent connections
		 */
		public int nMaxHttpSize;

		/**
		 * timeout in msecond
		 */
		public int nTimeOut;

		public Desc()
		{
			nPoolSize=1;
			nMaxHttpSize=100;
			nTimeOut=15000;
		}

		public boolean check()
		{
			// Only pool size and the connection limit must be positive; nTimeOut is taken as
			// given.
			if (nPoolSize>0&&nMaxHttpSize>0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Callbacks run on a worker thread, or on the caller's thread when cancel removes a task that
	 * is still queued. onBegin fires each time a worker takes the task, so it fires again after a
	 * redirect. A completed request gets onSuccess or onFailure and then onFinish(false); a
	 * cancelled one gets only onFinish(true).
	 */
	public interface Handler {
		void onBegin();

		void onFinish(boolean bCanceled);

		void onSuccess(int nStatusCode, Header[] headers, byte[] responseBody);

		void onFailure(int nStatusCode, Header[] headers, byte[] responseBody, HTTP_RESULT_TYPE eDetail);
	}

	/******************************************************************************************
	 * Internal definitions
	 *****************************************************************************************/
	private static final String SPACE=" ";
	private static final String SPLIT_KV=":";
	/**
	 * A header block ends at the first blank line, written either as CRLF CRLF or as CRLF LF.
	 * getFormat accepts whichever appears first.
	 */
	private static final String SPLIT_BODY_RN="\r\n\r\n";
	private static final String SPLIT_BODY_N="\r\n\n";
	private static final String SPLIT_HEADER="\r\n";
	private static final String KEY_LENGTH="Content-Length";
	private static final String KEY_CHARSET="charset";
	/**
	 * The bytes are decoded as UTF-8 only to locate the header; the body is copied out as raw
	 * bytes.
	 */
	private static final String CHARSET_DEFAULT="utf-8";

	/**
	 * Used for "not found" from indexOf, an absent Content-Length, end of stream on read, and the
	 * status reported for connect-stage failures.
	 */
	private static final int INVALID=-1;

	/**
	 * Quotas for getNextTask: up to five high tasks in a row, then up to five normal, then at most
	 * one low. Each counter goes back to zero when its quota is used up.
	 */
	private static final int PROPORTION_BASE=1;
	private static final int PROPORTION_NORMAL=5;
	private static final int PROPORTION_HIGH=5;

	/**
	 * Status 500 is reported as FAIL_LOGIC_ERROR, 200-299 as success and 300-399 as a redirect.
	 * Any other status is FAIL_HTTP_CODE_ERROR.
	 */
	private static final int STATUE_LOGIC_ERROR=500;

	private static final int STATUE_OK_MIN=200;
	private static final int STATUE_OK_MAX=299;

	private static final int STATUE_REDRITE_MIN=300;
	private static final int STATUE_REDRITE_MAX=399;

	/**
	 * One request. The same object moves between a priority queue, the all-tasks map and a
	 * worker's channel map, and is queued again with a new url on redirect.
	 */
	private static class Task {
		public int    nId;
		public Url    url;
		public Handler  handler;
		public HTTP_PRIORITY priority;
		/**
		 * Set by cancel from any thread. Workers read it when they take the task and at each event
		 * on its channel.
		 */
		public boolean mbCancel;

		public Task(int Id)
		{
			mbCancel=false;
			nId=Id;
		}

		public void cancel()
		{
			mbCancel=true;
		}

		public boolean isCancel()
		{
			return mbCancel;
		}
	}

	/**
	 * Result of getFormat. headers excludes the status line, and btBody holds only the bytes after
	 * the header terminator.
	 */
	private static class Format{

		public int nStatusCode;

		public HttpHeader [] headers;

		public byte [] btBody;
	}

	private static class HttpHeader implements Header {

		private String m_strName;

		private String m_strValue;

		public HttpHeader(String strName,String strValue)
		{
			setName(strName);
			setValue(strValue);
		}

		public void setName(String strName)
		{
			this.m_strName=strName;
		}

		public void setValue(String strValue)
		{
			this.m_strValue=strValue;
		}

		@Override
		public String getName() {
			return m_strName;
		}

		@Override
		public String getValue() {
			return m_strValue;
		}
	}

	/**
	 * One worker loop per pool thread. Its Selector and the four maps below are local to run and
	 * keyed by channel hashCode. Only the dispatcher's queues and counters are shared with other
	 * threads.
	 */
	private static class TaskThread implements Runnable{

		@Override
		public void run() {

			// Maps each channel id to its task, for requests this worker started and has not yet
			// closed.
			TreeMap<Integer, Task> mapChannelTask=new TreeMap<Integer, Task>();

			// Holds the response bytes gathered so far for each channel. The buffer is created
			// only once the connection is up.
			TreeMap<Integer, ByteArrayOutputStream> mapStream=new TreeMap<Integer, ByteArrayOutputStream>();

			// Holds the dispatch time of each task. Both the connect timeout and the read timeout
			// count from it, and incoming data never resets it.
			TreeMap<Integer, Long> mapReadTimes=new TreeMap<Integer, Long>();

			TreeMap<Integer, SocketChannel> mapChannel=new TreeMap<Integer, SocketChannel>();

			try {

				try {
					// If the Selector cannot open, the worker returns at once. The outer finally
					// still runs, but its maps are empty.
					selector=Selector.open();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				// m_bCancel is volatile, so release on another thread stops the loop at the start
				// of its next pass. Requests still in flight are then reported by the outer
				// finally.
				while(!m_bCancel)
				{
					// Takes at most one new task per pass. Null means the queues are empty, the
					// in-flight limit is reached, or a quota reset skipped a queue this turn.
					Task taskNext=mDispatcher.getNextTask();

					if (taskNext!=null)
					{
						// onBegin comes before the cancel check, so a task cancelled after leaving
						// its queue still sees onBegin and then onFinish(true).
						taskNext.handler.onBegin();

						if (taskNext.isCancel()==true)
						{
							taskNext.handler.onFinish(true);

							mDispatcher.taskComplete(taskNext, false);
						}
						else
						{
							// A non-null channel only means the connect was started and registered
							// for OP_CONNECT. The outcome arrives later as a connectable key.
							SocketChannel channel= openSocket(selector,
									taskNext.url.strHost,
									taskNext.url.nPort);

							if (channel==null)
							{
								taskNext.handler.onFailure(INVALID, null, null, HTTP_RESULT_TYPE.FAIL_CHANNEL_OPEN_ERROR);

								taskNext.handler.onFinish(false);

								mDispatcher.taskComplete(taskNext, false);

								continue;
							}
							else
							{
								// The handlers below recompute this id from key.channel(), so
								// every map must be keyed by the same hashCode.
								int nChannelId=channel.hashCode();
								mapChannelTask.put(nChannelId, taskNext);
								mapReadTimes.put(nChannelId, System.currentTimeMillis());
								mapChannel.put(nChannelId, channel);
							}
						}
					}

					// Closes connections still pending nTimeOut ms after dispatch and reports them
					// as FAIL_CHANNEL_CONN_ERROR, or only finishes them if cancelled. Removing
					// through the iterator keeps the scan valid.
					Iterator<Entry<Integer,SocketChannel>> pendingIterator=mapChannel.entrySet().iterator();

					while (pendingIterator.hasNext()) {

						Entry<Integer, SocketChannel> en=pendingIterator.next();

						if (en.getValue().isConnectionPending()&&System.currentTimeMillis()-mapReadTimes.get(en.getKey())>mDispatcher.m_desc.nTimeOut)
						{
							Task taskTmp=mapChannelTask.remove(en.getKey());

							mapReadTimes.remove(en.getKey());

							pendingIterator.remove();

							try {
								en.getValue().close();
							} catch (IOException e) {
								e.printStackTrace();
							}

							if (taskTmp.isCancel())
							{
								taskTmp.handler.onFinish(true);
							}
							else
							{
								taskTmp.handler.onFailure(INVALID, null, null, HTTP_RESULT_TYPE.FAIL_CHANNEL_CONN_ERROR);

								taskTmp.handler.onFinish(false);
							}

							mDispatcher.taskComplete(taskTmp, false);
						}
					}

					Iterator<SelectionKey> ite=null;

					try {
						// Waits at most 10 ms so that new tasks are picked up soon. A selector
						// failure ends the loop, and the outer finally then reports every open
						// request.
						selector.select(10);

						ite=selector.selectedKeys().iterator();

					} catch (IOException e) {
						break;
					}

					// Failure paths record "Engine.HttpError." followed by the status code, or -1
					// when no status was read.
					Analytics stat = Analytics.getInstance();

					if (ite!=null)
					{
						while (ite.hasNext()) {
							SelectionKey key = ite.next();
							// Selected keys must be removed by hand, or the next select would
							// report them again.
							ite.remove();
							// bNeedClose triggers the finally block below, which closes the
							// channel, drops it from every map and calls taskComplete.
							// bNeedRedrite tells taskComplete to keep the all-tasks entry.
							boolean bNeedClose=false;
							boolean bNeedRedrite=false;
							SocketChannel channel = null;
							Task taskTmp = null;
							int nChannelId=-1;

							try {
								if (key.isConnectable()) {
									channel = (SocketChannel) key.channel();

									nChannelId=channel.hashCode();

									taskTmp = mapChannelTask.get(nChannelId);

									if (taskTmp.isCancel())
									{
										bNeedClose=true;
										taskTmp.handler.onFinish(true);
										// continue still runs the finally block, so the channel is
										// closed and the task completed.
										continue;
									}
									else
									{
										// Retries finishConnect every 10 ms until it succeeds or
										// nTimeOut ms have passed. While it retries, this worker
										// serves no other channel.
										if (channel.isConnectionPending()) {

											boolean bConnected=false;

											try {

												long lBeginConnect=System.currentTimeMillis();

												boolean bConnectTimeOut=false;

												while (true)
												{
													bConnected=channel.finishConnect();

													if (bConnected==false)
													{
														if (System.currentTimeMillis()-lBeginConnect>mDispatcher.m_desc.nTimeOut)
														{
															bConnectTimeOut=true;
														}
														else
														{
															Thread.sleep(10);
															continue;
														}
													}

													break;
												}

												if (bConnected==false||bConnectTimeOut==true) {

													bNeedClose=true;

													taskTmp.handler.onFailure(INVALID, null, null, HTTP_RESULT_TYPE.FAIL_CHANNEL_CONN_ERROR);

													taskTmp.handler.onFinish(false);

													continue;
												}
											}
											catch (Exception e) {

												bNeedClose=true;

												taskTmp.handler.onFailure(INVALID, null, null, HTTP_RESULT_TYPE.FAIL_CHANNEL_CONN_ERROR);

												taskTmp.handler.onFinish(false);

												continue;
											}
										}

										//cache output stream
										ByteArrayOutputStream bos = new ByteArrayOutputStream();

										// The buffer exists only after a successful connect, so a
										// readable event always finds one.
										mapStream.put(nChannelId, bos);

										channel.configureBlocking(false);

										Url urlFormat=taskTmp.url;

										// Builds a GET line with strParam, then a Host header that
										// always includes the port (e.g. "Host: example:80"),
										// Connection: close, fixed agent and language headers, the
										// mapProperty entries, and a blank line. Connection: close
										// lets the server end the body by closing, which getFormat
										// relies on when there is no Content-Length.
										StringBuffer sb=new StringBuffer();

										sb.append("GET "+urlFormat.strParam+SPACE+"HTTP/1.1"+SPLIT_HEADER);
										sb.append("Host"+SPLIT_KV+SPACE+urlFormat.strHost+SPLIT_KV+(urlFormat.nPort & 0xFFFF)+SPLIT_HEADER);
										sb.append("Connection"+SPLIT_KV+SPACE+"close"+SPLIT_HEADER);
										sb.append("User-agent"+SPLIT_KV+SPACE+"Mozilla/5.0"+SPLIT_HEADER);
										sb.append("Accept-language"+SPLIT_KV+SPACE+"zh-cn"+SPLIT_HEADER);

										Set<Entry<String,String>> entries=urlFormat.mapProperty.entrySet();

										Iterator<Entry<String,String>> iterator=entries.iterator();

										while (iterator.hasNext()) {

											Entry<String, String> entry=iterator.next();

											sb.append(entry.getKey());
											sb.append(SPLIT_KV);
											sb.append(SPACE);
											sb.append(entry.getValue());
											sb.append(SPLIT_HEADER);
										}

										sb.append(SPLIT_HEADER);

										// getBytes() uses the platform default charset. The whole
										// request is handed to a single write call.
										channel.write(ByteBuffer.wrap(sb.toString().getBytes()));

										// Registering with the same selector again replaces the
										// interest set. OP_WRITE keeps the key ready while the
										// socket accepts data, which drives the timeout check in
										// the writable branch.
										channel.register(selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
									}

								}
								else if (key.isReadable()) {

									channel = (SocketChannel) key.channel();

									nChannelId=channel.hashCode();

									taskTmp=mapChannelTask.get(nChannelId);

									if (taskTmp.isCancel())
									{
										bNeedClose=true;
										taskTmp.handler.onFinish(true);
										continue;
									}
									else
									{
										ByteArrayOutputStream bos = mapStream.get(nChannelId);

										//contains header and data
										ByteBuffer buffer = ByteBuffer.allocate(1024);

										buffer.clear();

										// Reads at most 1024 bytes per readable event, and the
										// whole accumulated buffer is reparsed after each read. A
										// read that returns -1 on peer close ends the response.
										int nRead=channel.read(buffer);

										byte[] dataTmp=buffer.array();
										// Only the bytes actually read are appended. At end of
										// stream the position stays 0 and nothing is added.
										byte[] data =new byte[buffer.position()];

										System.arraycopy(dataTmp, 0, data, 0, data.length);

										bos.write(data);

										long lCurrentTime=System.currentTimeMillis();

										long lBeginTime=mapReadTimes.get(channel.hashCode());

										boolean bIsTimeOut=false;

										// Counts from dispatch, so nTimeOut covers the connect and
										// the whole response together. With 15000 ms, a response
										// still incomplete 15 s after dispatch fails at its next
										// read event.
										if (lCurrentTime-lBeginTime>mDispatcher.m_desc.nTimeOut)
										{
											bIsTimeOut=true;
										}

										// Reparses the full buffer each time. The closed flag lets
										// getFormat accept a body that has no Content-Length.
										Format format=getFormat(bos.toByteArray(), nRead==INVALID);

										// In any other case the channel stays open and waits for
										// its next readable event.
										if (format!=null||bIsTimeOut||nRead==INVALID)
										{
											//response complete or timed out
											if (format!=null)
											{
												if (format.nStatusCode==STATUE_LOGIC_ERROR)
												{
													stat.record("Engine.HttpError."+ format.nStatusCode);

													taskTmp.handler.onFailure(format.nStatusCode,
															format.headers,
															format.btBody,
															HTTP_RESULT_TYPE.FAIL_LOGIC_ERROR);

													taskTmp.handler.onFinish(false);
												}
												else if (format.nStatusCode<=STATUE_REDRITE_MAX&&format.nStatusCode>=STATUE_REDRITE_MIN)
												{
													String strUrl=null;

													// Names are trimmed and compared case-insensitively,
													// and the first Location header wins.
													for (int i = 0; i < format.headers.length; i++) {

														if (format.headers[i].getName().trim().compareToIgnoreCase("location")==0) {

															strUrl=format.headers[i].getValue().trim();
															break;
														}
													}

													// A relative Location is resolved against the host of the request.
													if (strUrl!=null&&strUrl.startsWith("/")&&!strUrl.startsWith("//")) {
														// Example: "/next" on host h, port 80 becomes
														// "//h:80/next", which fromString splits into "" and
														// "h:80/next".
														strUrl="//"+taskTmp.url.strHost+":"+taskTmp.url.nPort+strUrl;
													}

													Url url=new Url();

													if (strUrl==null||strUrl.isEmpty()||!url.fromString(strUrl))
													{
														stat.record("Engine.HttpError."+ format.nStatusCode);

														taskTmp.handler.onFailure(format.nStatusCode,
																format.headers,
																format.btBody,
																HTTP_RESULT_TYPE.FAIL_HOST_IS_INVALID);

														taskTmp.handler.onFinish(false);
													}
													else
													{
														// The task keeps its id and priority and is queued
														// again with the new url. This hop sends no
														// onFinish. Passing bNeedRedrite to taskComplete
														// frees the slot but keeps the all-tasks entry, so
														// cancel can still find the id.
														bNeedRedrite=true;

														taskTmp.url=url;

														mDispatcher.insertTask(taskTmp);
													}

												}
												else if (format.nStatusCode<=STATUE_OK_MAX&&format.nStatusCode>=STATUE_OK_MIN)
												{
													taskTmp.handler.onSuccess(format.nStatusCode,
															format.headers,
															format.btBody);

													taskTmp.handler.onFinish(false);
												}
												else
												{
													stat.record("Engine.HttpError."+ format.nStatusCode);

													taskTmp.handler.onFailure(format.nStatusCode,
															format.headers,
															format.btBody,
															HTTP_RESULT_TYPE.FAIL_HTTP_CODE_ERROR);

													taskTmp.handler.onFinish(false);
												}
											}
											else
											{
												// A response that never parsed before the timeout,
												// or before the peer closed, is reported as a read
												// timeout with status 0.
												stat.record("Engine.HttpError."+INVALID);
												
												taskTmp.handler.onFailure(0,
														null,
														null,
														HTTP_RESULT_TYPE.FAIL_HTTP_READ_TIME_OUT);

												taskTmp.handler.onFinish(false);
											}

											bNeedClose=true;
										}
									}
								}
								else if (key.isWritable()) {

									// The request was already written in the connect branch, so
									// this branch only checks the timeout. A key that is also
									// readable takes the read branch first.
									channel=(SocketChannel) key.channel();

									nChannelId=channel.hashCode();

									taskTmp=mapChannelTask.get(nChannelId);

									if (taskTmp.isCancel())
									{
										bNeedClose=true;
										taskTmp.handler.onFinish(true);
										continue;
									}
									else
									{
										long lCurrentTime=System.currentTimeMillis();

										long lBeginTime=mapReadTimes.get(channel.hashCode());

										boolean bIsTimeOut=false;

										if (lCurrentTime-lBeginTime>mDispatcher.m_desc.nTimeOut)
										{
											bIsTimeOut=true;
										}


										if (bIsTimeOut)
										{
											stat.record("Engine.HttpError."+INVALID);
											
											taskTmp.handler.onFailure(0,
													null,
													null,
													HTTP_RESULT_TYPE.FAIL_HTTP_READ_TIME_OUT);

											taskTmp.handler.onFinish(false);

											bNeedClose=true;
										}
									}
								}
							} catch (Exception e) {

								// An exception in any branch, such as a failed read or write,
								// fails the task with FAIL_NETWORK_ERROR and closes its channel.
								taskTmp=mapChannelTask.get(nChannelId);

								taskTmp.handler.onFailure(0,
										null,
										null,
										HTTP_RESULT_TYPE.FAIL_NETWORK_ERROR);

								taskTmp.handler.onFinish(false);

								bNeedClose=true;

							} finally {

								if (bNeedClose)
								{
									// The channel is read again from the key because an early
									// continue or exception can leave the locals unset.
									channel=(SocketChannel) key.channel();

									nChannelId=channel.hashCode();

									try {
										channel.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
									//release resources
									ByteArrayOutputStream bos=mapStream.get(channel.hashCode());

									if (bos!=null)
									{
										try {
											bos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									taskTmp=mapChannelTask.get(nChannelId);

									mapStream.remove(nChannelId);

									mapChannelTask.remove(nChannelId);

									mapReadTimes.remove(nChannelId);

									mapChannel.remove(nChannelId);

									// Runs once per closed channel, releasing the in-flight slot
									// taken in getNextTask.
									mDispatcher.taskComplete(taskTmp, bNeedRedrite);
								}
							}
						}
					}
				}

			}
			finally
			{
				//clear all streams
				Iterator<Entry<Integer,ByteArrayOutputStream>> streamIterator=mapStream.entrySet().iterator();

				while (streamIterator.hasNext()) {

					Entry<Integer, ByteArrayOutputStream> en=streamIterator.next();

					try {
						en.getValue().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// On exit, cancelled tasks get onFinish(true) and the others get
				// FAIL_NETWORK_ERROR. Then every channel and the selector are closed.
				Iterator<Entry<Integer,Task>> taskIterator=mapChannelTask.entrySet().iterator();

				while (taskIterator.hasNext()) {

					Entry<Integer, Task> en=taskIterator.next();

					Task taskTmp=en.getValue();

					if (taskTmp.isCancel())
					{
						taskTmp.handler.onFinish(true);
					}
					else
					{
						taskTmp.handler.onFailure(0,
								null,
								null,
								HTTP_RESULT_TYPE.FAIL_NETWORK_ERROR);

						taskTmp.handler.onFinish(false);
						
						mDispatcher.taskComplete(taskTmp, false);
					}
				}

				Iterator<Entry<Integer,SocketChannel>> channelIterator=mapChannel.entrySet().iterator();

				while (channelIterator.hasNext()) {

					Entry<Integer, SocketChannel> en=channelIterator.next();

					SocketChannel socketChannel=en.getValue();

					if (socketChannel!=null&&socketChannel.isOpen())
					{
						try {
							socketChannel.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if (selector!=null)
				{
					try {
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				mapChannelTask.clear();
				mapStream.clear();
				mapReadTimes.clear();
				mapChannel.clear();
			}
		}

		public TaskThread(HttpDispatcher dispatcher)
		{
			mDispatcher=dispatcher;
		}

		/**
		 * Only sets the flag; run checks it at the start of each pass.
		 */
		public void cancel()
		{
			m_bCancel=true;
		}

		/**
		 * Returns a channel with a non-blocking connect started and registered for OP_CONNECT. If
		 * any step throws, such as for an unresolvable host, it closes the channel and returns
		 * null.
		 */
		public SocketChannel openSocket(Selector selector,String strHost,short nPort)
		{
			SocketChannel channel=null;

			try {

				channel=SocketChannel.open();

				channel.configureBlocking(false);

				channel.connect(new InetSocketAddress(strHost, nPort & 0xFFFF));

				channel.register(selector, SelectionKey.OP_CONNECT);

			} catch (Exception e) {

				if (channel!=null) {
					try {
						channel.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				channel=null;
			}

			return channel;
		}

		private Selector selector;
		private volatile boolean m_bCancel=false;
		private HttpDispatcher mDispatcher;
	}

	/******************************************************************************************
	 * External interfaces
	 *****************************************************************************************/
	public boolean initialize(Desc desc)
	{
		boolean bRet=false;

		// A null Desc, or one that fails check, returns false and starts nothing.
		if (desc!=null && desc.check()==true)
		{
			m_desc = desc;

			// Each pool thread runs one TaskThread for the life of the dispatcher, so nPoolSize
			// workers poll the shared queues in parallel.
			m_pool= Executors.newFixedThreadPool(m_desc.nPoolSize);

			for (int i = 0; i < m_desc.nPoolSize; i++) {

				TaskThread taskThread = new TaskThread(this);

				m_pool.execute(taskThread);

				m_lrTaskThread.lock();

				mapTaskThread.put(taskThread.hashCode(), taskThread);

				m_lrTaskThread.unlock();
			}

			bRet=true;
		}

		return bRet;
	}

	public void release()
	{
		// Flags every worker, then clears all maps. Tasks still waiting in a queue are dropped
		// without callbacks; dispatched ones are reported when their worker exits.
		m_lrTaskThread.lock();

		Set<Entry<Integer, TaskThread>> entries=mapTaskThread.entrySet();

		Iterator<Entry<Integer, TaskThread>> iterator=entries.iterator();

		while (iterator.hasNext()) {

			Entry<Integer, TaskThread> entry=iterator.next();
			TaskThread threadTask = entry.getValue();
			threadTask.cancel();
		}

		mapTaskThread.clear();

		m_lrTaskThread.unlock();

		m_lrTasks.lock();

		mAllTasks.clear();

		m_lrTasks.unlock();

		m_lrHigh.lock();

		mHighTasks.clear();

		m_lrHigh.unlock();

		m_lrNormal.lock();

		mNormalTasks.clear();

		m_lrNormal.unlock();

		m_lrLow.lock();

		mLowTasks.clear();

		m_lrLow.unlock();

		// Interrupts the pool threads as well.
		m_pool.shutdownNow();
	}

	public void cancel(int [] taskIds)
	{
		for (int temp : taskIds) {
			cancel(temp);
		}
	}

	/**
	 * A task still in a priority queue is removed and gets onFinish(true) on the caller's thread.
	 * A task already dispatched is only flagged, and its worker calls onFinish(true) when its
	 * channel next has an event. Unknown or finished ids are ignored. The all-tasks lock may be
	 * taken inside a queue lock, never the reverse.
	 */
	public void cancel(int taskId)
	{
		try {

			m_lrHigh.lock();

			if (mHighTasks.containsKey(taskId))
			{
				Task task=mHighTasks.remove(taskId);
				removeFromAllTasks(taskId);
				task.cancel();
				task.handler.onFinish(true);
				return;
			}

		} finally{

			m_lrHigh.unlock();
		}

		try {

			m_lrNormal.lock();

			if (mNormalTasks.containsKey(taskId))
			{
				Task task = mNormalTasks.remove(taskId);
				removeFromAllTasks(taskId);
				task.cancel();
				task.handler.onFinish(true);
				return;
			}

		} finally {

			m_lrNormal.unlock();
		}

		try {
			m_lrLow.lock();

			if (mLowTasks.containsKey(taskId)) {
				Task task = mLowTasks.remove(taskId);
				removeFromAllTasks(taskId);
				task.cancel();
				task.handler.onFinish(true);
				return;
			}

		} finally {

			m_lrLow.unlock();
		}

		try {
			m_lrTasks.lock();

			if (!mAllTasks.containsKey(taskId)) {

				return;
			}

			Task task = mAllTasks.get(taskId);

			task.cancel();

		} finally {

			m_lrTasks.unlock();
		}
	}

	/**
	 * Queues one request per index. handlers and hPriority need at least as many entries as
	 * arrUrls, and the ids come back in the same order.
	 */
	public int[] get(Url[] arrUrls,Handler[] handlers,HTTP_PRIORITY [] hPriority)
	{
		int [] arrTaskId=new int[arrUrls.length];

		for (int i = 0; i < arrUrls.length; i++) {

			arrTaskId[i]=get(arrUrls[i], handlers[i],hPriority[i]);
		}

		return arrTaskId;
	}

	public int get(Url url, Handler handler,HTTP_PRIORITY hPriority)
	{
		int nTaskID;

		// Ids start at 1 and only increase, so the first key of a queue is its oldest request.
		nTaskID=m_nTaskId.incrementAndGet();

		Task task=new Task(nTaskID);

		task.url=url;
		task.handler=handler;
		task.priority=hPriority;

		m_lrTasks.lock();

		// Added before any queue, so by the time a worker can see the task, cancel can find it by
		// id.
		mAllTasks.put(nTaskID, task);

		m_lrTasks.unlock();

		switch (hPriority) {
		case HIGH:
		{
			m_lrHigh.lock();

			mHighTasks.put(nTaskID, task);

			m_lrHigh.unlock();
		}
		break;

		case NORMAL:
		{
			m_lrNormal.lock();

			mNormalTasks.put(nTaskID, task);

			m_lrNormal.unlock();
		}
		break;

		case LOW:
		{
			m_lrLow.lock();

			mLowTasks.put(nTaskID, task);

			m_lrLow.unlock();
		}
		break;

		// INVALID and COUNT land here: the id is returned, but the task sits in no queue.
		case INVALID:
		default:
			break;
		}

		return nTaskID;
	}

	/******************************************************************************************
	 * Task helper functions
	 *****************************************************************************************/
	private static Format getFormat(byte [] bt, boolean bClosed)
	{
		// Returns a Format only when the bytes hold a complete response, and null otherwise so the
		// caller keeps reading.
		Format format = null;

		try {

			format=new Format();

			String strResopString=new String(bt,CHARSET_DEFAULT);

			boolean bContainN=strResopString.contains(SPLIT_BODY_N);

			boolean bContainRN=strResopString.contains(SPLIT_BODY_RN);

			int nBegin=0;

			int nEndHeaderN=INVALID;

			int nEndHeaderRN=INVALID;

			String strHeaderSplit=null;

			if (bContainN) {
				nEndHeaderN=strResopString.indexOf(SPLIT_BODY_N, nBegin);
			}

			if (bContainRN) {
				nEndHeaderRN=strResopString.indexOf(SPLIT_BODY_RN, nBegin);
			}

			int nEndHeafer=INVALID;

			// indexOf gives -1 for an absent terminator. With both present, min takes the earlier
			// one; with one present, max takes it. strHeaderSplit records which one was chosen so
			// its length can be added back.
			if (nEndHeaderN!=INVALID||nEndHeaderRN!=INVALID) {

				if (nEndHeaderN>0&&nEndHeaderRN>0) {
					nEndHeafer=Math.min(nEndHeaderN, nEndHeaderRN);
				}
				else {
					nEndHeafer=Math.max(nEndHeaderN, nEndHeaderRN);
				}

				if (nEndHeafer==nEndHeaderRN) {
					strHeaderSplit=SPLIT_BODY_RN;
				}
				else {
					strHeaderSplit=SPLIT_BODY_N;
				}
			}

			// A terminator at index 0, with no status line before it, counts as incomplete.
			if (nEndHeafer>0) {

				String strHeader=strResopString.substring(nBegin, nEndHeafer);

				String [] arrHeader=strHeader.split(SPLIT_HEADER);

				String [] arrHttpState= arrHeader[0].split(SPACE);

				// Needs at least three space-separated parts, as in "HTTP/1.1 200 OK". "HTTP/1.1
				// 200" with no reason phrase yields null.
				if (arrHttpState.length>=3) {

					//status code
					format.nStatusCode = Integer.valueOf(arrHttpState[1]);

					format.headers = new HttpHeader[arrHeader.length - 1];

					int nContentLength = INVALID;

					for (int i = 1; i < arrHeader.length; i++) {

						// Splits at the first colon only, so a Location value keeps its own
						// colons. A line without a colon makes the whole response null.
						int nFirstIndexSplit = arrHeader[i].indexOf(SPLIT_KV);

						if (nFirstIndexSplit == INVALID) {
							return null;
						}

						String[] arrHeaderKV = {arrHeader[i].substring(0, nFirstIndexSplit), arrHeader[i].substring(nFirstIndexSplit + 1)};

						if (arrHeaderKV[0].equalsIgnoreCase(KEY_LENGTH)) {

							nContentLength = Integer.valueOf(arrHeaderKV[1].trim());
						}

						HttpHeader header = new HttpHeader(arrHeaderKV[0], arrHeaderKV[1]);

						format.headers[i - 1] = header;
					}

					// Header size in bytes, terminator included. "HTTP/1.1 200
					// OK\r\nContent-Length: 5" is 34 bytes, plus 4 for CRLF CRLF gives 38. So a
					// 43-byte buffer completes the 5-byte body "hello", while 40 bytes returns
					// null.
					int nHeaderLength = (strHeader + strHeaderSplit).getBytes(CHARSET_DEFAULT).length;

					// Any other total yields null, and the caller keeps reading. Without a
					// Content-Length header (and no chunking) the body ends when the server closes.
					if (nContentLength + nHeaderLength == bt.length || (bClosed && nContentLength == INVALID && !strHeader.toLowerCase().contains("transfer-encoding"))) {

						byte[] btBody = new byte[bt.length - nHeaderLength];

						System.arraycopy(bt, nHeaderLength, btBody, 0, btBody.length);

						format.btBody = btBody;
					}
					else {
						return null;
					}
				}
				else {

					format=null;
				}
			}
			else {

				format=null;
			}

		} catch (Exception e) {
			// Parse errors, such as a non-numeric status or Content-Length, print a trace and
			// return null.
			e.printStackTrace();
			format=null;
		}

		return format;
	}

	/******************************************************************************************
	 * Task scheduling functions
	 *****************************************************************************************/
	private Task getNextTask()
	{
		Task taskTmp=null;

		// The in-flight count is shared by all workers. A slot is reserved before looking and
		// handed back if no task is found.
		if (m_nCurrentTaskCount.get()>=m_desc.nMaxHttpSize) {

			taskTmp=null;
		}
		else {

			m_nCurrentTaskCount.incrementAndGet();

			// Trace with only high tasks waiting: calls one to five take a high task and raise the
			// count to 5. The sixth resets it to 0, skips high, finds normal and low empty and
			// returns null. The seventh takes high again. Normal behaves the same way. Low, with a
			// quota of one, is skipped on the turn after each low task it hands out.
			if (m_nHighCount.get()<PROPORTION_HIGH) {

				m_lrHigh.lock();

				int nKey=-1;

				try {

					Iterator<Entry<Integer,Task>> iterator=mHighTasks.entrySet().iterator();

					if (iterator.hasNext()) {
						Map.Entry<Integer,Task> en =iterator.next();
						// TreeMap iteration starts at the smallest id, so each queue is served
						// oldest first. A redirected task keeps its old id and goes ahead of newer
						// ones.
						nKey=en.getKey();
					}

					if (nKey!=INVALID) {
						taskTmp=mHighTasks.remove(nKey);
					}

				} finally{

					m_lrHigh.unlock();
				}
			}
			else {
				m_nHighCount.set(0);
			}

			if (taskTmp!=null) {

				m_nHighCount.incrementAndGet();
			}
			else {

				if (m_nNormalCount.get()<PROPORTION_NORMAL) {

					m_lrNormal.lock();

					int nKey=-1;

					try {

						Iterator<Entry<Integer,Task>> iterator=mNormalTasks.entrySet().iterator();

						if (iterator.hasNext()) {
							Map.Entry<Integer, HttpDispatcher.Task> en =iterator.next();
							nKey=en.getKey();
						}

						if (nKey!=INVALID) {
							taskTmp=mNormalTasks.remove(nKey);
						}

					} finally {

						m_lrNormal.unlock();
					}
				}
				else {
					m_nNormalCount.set(0);
				}

				if (taskTmp!=null) {
					m_nNormalCount.incrementAndGet();
				}
				else {

					if (m_nLowCount.get()<PROPORTION_BASE) {

						m_lrLow.lock();

						int nKey=-1;

						try {

							Iterator<Entry<Integer,Task>> iterator=mLowTasks.entrySet().iterator();

							if (iterator.hasNext()) {
								Map.Entry<Integer, HttpDispatcher.Task> en =iterator.next();
								nKey=en.getKey();
							}

							if (nKey!=INVALID) {
								taskTmp=mLowTasks.remove(nKey);
							}

						} finally {

							m_lrLow.unlock();
						}
					}
					else {
						m_nLowCount.set(0);
					}

					if (taskTmp!=null) {

						m_nLowCount.incrementAndGet();
					}
				}
			}

			if (taskTmp==null) {

				m_nCurrentTaskCount.decrementAndGet();
			}
		}

		return taskTmp;
	}

	private void taskComplete(Task task,boolean bRedrite)
	{
		// Frees the in-flight slot. On redirect the all-tasks entry is kept because insertTask has
		// already queued the same task again.
		m_nCurrentTaskCount.decrementAndGet();

		if (!bRedrite) {

			m_lrTasks.lock();
			mAllTasks.remove(task.nId);
			m_lrTasks.unlock();
		}
	}

	private void removeFromAllTasks(int taskId)
	{
		m_lrTasks.lock();
		mAllTasks.remove(taskId);
		m_lrTasks.unlock();
	}

	/**
	 * Puts a redirected task back under its existing id, following the same steps as get without
	 * making a new id.
	 */
	private void insertTask(Task task)
	{
		m_lrTasks.lock();

		mAllTasks.put(task.nId, task);

		m_lrTasks.unlock();

		switch (task.priority) {
		case HIGH:
		{
			m_lrHigh.lock();

			mHighTasks.put(task.nId, task);

			m_lrHigh.unlock();
		}
		break;

		case NORMAL:
		{
			m_lrNormal.lock();

			mNormalTasks.put(task.nId, task);

			m_lrNormal.unlock();
		}
		break;

		case LOW:
		{
			m_lrLow.lock();

			mLowTasks.put(task.nId, task);

			m_lrLow.unlock();
		}
		break;

		default:
			break;
		}
	}

	/**
	 * Demo: two workers send 20000 GETs to one server, then the main thread waits until every
	 * handler's onFinish has counted down the latch.
	 */
	public static void main(String[] args){

		HttpDispatcher httpDispatcher=new HttpDispatcher();

		Desc desc=new Desc();

		desc.nPoolSize=2;
		
		desc.nMaxHttpSize=100;

		httpDispatcher.initialize(desc);

		final Url url=new Url();

		url.strHost="203.0.113.10";

		url.nPort=8080;

		url.strParam="/negchapter?book="+"\u6597\u7834\u82cd\u7a79"+"&author="+"\u5929\u8695\u571f\u8c46"+"&chapterindex=";

		System.currentTimeMillis();

		final int nRequest= 20000;

		CountDownLatch countDown=new CountDownLatch(nRequest);

		Url [] strUrl=new Url[nRequest];

		Handler[] handlers=new Handler[nRequest];

		class HandlerEx implements Handler{

			int nIndex=0;

			CountDownLatch countDown;

			public HandlerEx(int index,CountDownLatch countDown) {

				this.nIndex=index;

				this.countDown=countDown;
			}

			@Override
			public void onBegin() {
			}

			@Override
			public void onSuccess(int nStatusCode, Header[] headers, byte[] responseBody) {
				System.out.println("onSuccess"+nIndex);
			}

			@Override
			public void onFailure(int nStatusCode, Header[] headers, byte[] responseBody, HTTP_RESULT_TYPE eDetail) {

				System.out.println("onFailure"+nIndex+eDetail.toString());
			}

			@Override
			public void onFinish(boolean bCancel) {

				countDown.countDown();

				if (bCancel) {
					System.out.println("onCancel"+nIndex);
				}
			}
		};

		for (int i = 0; i < nRequest; i++) {

			strUrl[i]=new Url();

			strUrl[i].nPort=url.nPort;

			strUrl[i].strHost=url.strHost;

			strUrl[i].strParam=url.strParam+i;

			handlers[i]=new HandlerEx(i,countDown);
		}

		int i =0;

		for (i = 0; i < 2222; i++) {

			httpDispatcher.get(strUrl[i], handlers[i],HTTP_PRIORITY.NORMAL);
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// 20000/9 = 2222, 20000/3 = 6666, 20000/2 = 10000 and 6666*2 = 13332. Each loop therefore
		// starts where the previous one stopped, and every index from 0 to 19999 is queued once,
		// in normal, high, low, normal and normal batches.
		for (i = nRequest/9; i < 6666; i++) {

			httpDispatcher.get(strUrl[i], handlers[i],HTTP_PRIORITY.HIGH);
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		for (i = nRequest/3; i < 10000; i++) {

			httpDispatcher.get(strUrl[i], handlers[i],HTTP_PRIORITY.LOW);
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		for (i = nRequest/2; i < 13332; i++) {

			httpDispatcher.get(strUrl[i], handlers[i],HTTP_PRIORITY.NORMAL);
		}

		for (i = 6666*2; i < 20000; i++) {

			httpDispatcher.get(strUrl[i], handlers[i],HTTP_PRIORITY.NORMAL);
			
			// This last batch is fed 10 ms apart while earlier batches are already being served.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			// Returns once all 20000 onFinish calls have happened, whether the request succeeded,
			// failed or was cancelled.
			countDown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		httpDispatcher.release();

	}

	/**
	 * Workers started by initialize, keyed by hashCode and guarded by m_lrTaskThread.
	 */
	private TreeMap<Integer,TaskThread> mapTaskThread=new TreeMap<Integer,TaskThread>();

	private ReentrantLock m_lrTaskThread=new ReentrantLock();

	/**
	 * Holds every task from get until it completes or is cancelled out of a queue; guarded by
	 * m_lrTasks. cancel uses it to flag tasks already taken by a worker.
	 */
	private TreeMap<Integer, Task> mAllTasks=new TreeMap<Integer, Task>();

	/**
	 * Waiting tasks for each priority, each map guarded by its own lock. A task is in at most one
	 * of these at a time.
	 */
	private TreeMap<Integer, Task> mHighTasks=new TreeMap<Integer, Task>();

	private TreeMap<Integer, Task> mNormalTasks=new TreeMap<Integer, Task>();

	private TreeMap<Integer, Task> mLowTasks=new TreeMap<Integer, Task>();

	/**
	 * Set by initialize. getNextTask and the workers read nMaxHttpSize and nTimeOut from it.
	 */
	private Desc m_desc;

	private AtomicInteger m_nTaskId=new AtomicInteger(0);

	private ExecutorService m_pool;

	private ReentrantLock m_lrTasks=new ReentrantLock();

	private ReentrantLock m_lrHigh=new ReentrantLock();

	private ReentrantLock m_lrNormal=new ReentrantLock();

	private ReentrantLock m_lrLow=new ReentrantLock();

	/**
	 * Requests currently dispatched across all workers; raised in getNextTask and lowered in
	 * taskComplete.
	 */
	private AtomicInteger m_nCurrentTaskCount=new AtomicInteger(0);

	/**
	 * Consecutive picks from each queue, compared against the PROPORTION quotas.
	 */
	private AtomicInteger m_nHighCount=new AtomicInteger(0);

	private AtomicInteger m_nNormalCount=new AtomicInteger(0);

	private AtomicInteger m_nLowCount=new AtomicInteger(0);
}
