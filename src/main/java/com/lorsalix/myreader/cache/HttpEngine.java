/*
 * Runs a small HTTP/1.1 GET client on non-blocking NIO sockets, with requests sorted into three
 * priority queues and served by a fixed pool of worker threads. Callers submit an HttpUrl and a
 * ResponseCallback and get back an id they can later pass to cancel. Each worker repeatedly calls
 * takeNextRequest, opens a channel, writes the request once connected, and re-parses the growing
 * reply until parseResponse or parseClosedResponse yields a complete message; it then reports
 * through the callback and onRequestFinished. The queues, the active-request map and the running
 * count are shared by all workers under separate locks, while socket bookkeeping stays private to
 * each worker. start must run first, since it sets the static byte patterns the parsers use; stop
 * flags the workers, drops queued work and interrupts the pool.
 */
package com.lorsalix.myreader.cache;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppConfig;
import com.lorsalix.myreader.core.Analytics;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class HttpEngine
{
	/**
	 * Static, so one setting applies to every engine and every worker; a worker reads it each time
	 * it starts a request, so a change affects only requests taken afterwards.
	 */
	private static NetworkState	networkState	= NetworkState.INVALID;

	private static boolean	forbiddenAccessNetwork	= false;

	//@formatter:off
	private static byte[] lfSeparator						= null;
	/**
	 * Like lfSeparator, these patterns are static and assigned only inside start(), so
	 * parseResponse and parseClosedResponse depend on start having been called on some engine.
	 */
	private static byte[] headerSeparator					= null;
	private static byte[] chunkTerminator					= null;
	private static byte[] crlf								= null;

	/**
	 * Created in start() with one thread per worker; stop() calls shutdownNow on it, so stop
	 * before start would dereference null.
	 */
	private ExecutorService				executor			= null;
	private EngineConfig				config				= null;
	
	/**
	 * Ids come from incrementAndGet, so the first id is 1 and ids are positive; takeNextRequest
	 * uses -1 as its 'no key' marker on that basis.
	 */
	private AtomicInteger				requestIdCounter	= new AtomicInteger(0);
	/**
	 * Keyed by the worker's hashCode and used only by stop() to flag each worker.
	 */
	private TreeMap<Integer, NetworkWorker> workers			= new TreeMap<Integer, NetworkWorker>();
	private ReentrantLock				workersLock			= new ReentrantLock();
	
	// 正在执行的任务
	private TreeMap<Integer, Request>	activeRequests		= new TreeMap<Integer, Request>();
	
	// 三种优先级队列：High、Normal每轮最多连续取5个，Low最多取1个
	private TreeMap<Integer, Request>	highQueue			= new TreeMap<Integer, Request>();
	private TreeMap<Integer, Request>	normalQueue			= new TreeMap<Integer, Request>();
	private TreeMap<Integer, Request>	lowQueue			= new TreeMap<Integer, Request>();
	
	/**
	 * Each map has its own lock, and no method here holds two of them at once; takeNextRequest and
	 * cancel release one before taking the next, so there is no lock-ordering rule to keep.
	 */
	private ReentrantLock				activeLock			= new ReentrantLock();
	private ReentrantLock				highLock			= new ReentrantLock();
	private ReentrantLock				normalLock			= new ReentrantLock();
	private ReentrantLock				lowLock				= new ReentrantLock();
	
	/**
	 * Counts requests handed to workers and not yet reported through onRequestFinished;
	 * takeNextRequest refuses new work once it reaches config.maxRequests.
	 */
	private AtomicInteger				runningCount		= new AtomicInteger(0);
	/**
	 * These three counters drive the rotation in takeNextRequest; each is reset to zero on the
	 * call after its limit is reached, which is what lets the next queue down get a turn.
	 */
	private AtomicInteger				highServedCount		= new AtomicInteger(0);
	private AtomicInteger				normalServedCount	= new AtomicInteger(0);
	private AtomicInteger				lowServedCount		= new AtomicInteger(0);

	// 错误码
	public enum ErrorCode
	{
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
		FORBIDDEN_ACCESS_NETWORK(10), 
		NEED_HIGHLEVEL_VERSION(11),
		COUNT(12);
		
		/**
		 * Maps the numeric code back to its name; a code with no case, only 0 here, falls through
		 * to "INVALID".
		 */
		@Override
		public String toString()
		{
			//@formatter:off
			String retStr = "INVALID";
			switch(code)
			{
			case 1:		retStr = "SUCCESS";					break;
			case 2:		retStr = "FAIL_CHANNEL_OPEN_ERROR"; break;
			case 3:		retStr = "FAIL_CHANNEL_CONN_ERROR"; break;
			case 4:		retStr = "FAIL_HOST_IS_INVALID";	break;
			case 5:		retStr = "FAIL_HTTP_CODE_ERROR";	break;
			case 6:		retStr = "FAIL_HTTP_READ_TIME_OUT";	break;
			case 7:		retStr = "FAIL_NETWORK_ERROR";		break;
			case 8:		retStr = "FAIL_EXCEPTION";			break;
			case 9:		retStr = "FAIL_LOGIC_ERROR";		break;
			case 10:	retStr = "FORBIDDEN_ACCESS_NETWORK";break;
			case 11:	retStr = "NEED_HIGHLEVEL_VERSION";	break;
			case 12:	retStr = "COUNT";					break;
			default:
				break;
			}
			return retStr;
			//@formatter:on
		};
		
		private int code = 0;
		
		private ErrorCode( int code )
		{
			this.code = code;
		}
	};
	
	/**
	 * Only NORMAL, HIGH and LOW have a queue; submit accepts the others but files the request
	 * nowhere.
	 */
	public enum RequestPriority
	{
		INVALID(0), NORMAL(1), HIGH(2), LOW(3), COUNT(4);
		
		@Override
		public String toString()
		{
			//@formatter:off
			String retStr = "INVALID";
			switch(value)
			{
			case 1: retStr = "NORMAL"; break;
			case 2: retStr = "HIGH";   break;
			case 3: retStr = "LOW";    break;
			case 4: retStr = "COUNT";  break;
			default:
				break;
			}
			return retStr;
			//@formatter:on
		}
		
		private int value = 0;
		
		RequestPriority( int value )
		{
			this.value = value;
		}
	};
	
	/**
	 * The objects handed to callbacks are instances of the private HttpHeader class below.
	 */
	public interface Header {};
	
	/**
	 * Name and value are stored exactly as split at the first colon, so a value usually keeps its
	 * leading space (for "Location: /x" the value is " /x"); readers trim it themselves.
	 */
	private static class HttpHeader implements Header
	{
		private String	name;
		private String	value;
		
		public HttpHeader( String name, String value )
		{
			setName( name );
			setValue( value );
		}
		
		public void setName( String name )
		{
			this.name = name;
		}
		
		public void setValue( String value )
		{
			this.value = value;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getValue()
		{
			return value;
		}
	};
	
	/**
	 * Target of a request: host, port and path used in the request line and Host header, plus
	 * extra headers sent after the fixed ones.
	 */
	public static class HttpUrl
	{
		public String					host;
		/**
		 * Held as a short, so ports above 32767 wrap negative (65535 is stored as -1); openChannel
		 * and the Host header mask with 0xFFFF to get the real number back.
		 */
		public short					port;
		public String					path;
		
		/**
		 * A TreeMap, so extra headers are written sorted by name, and adding the same key twice
		 * keeps only the last value.
		 */
		private TreeMap<String, String>	headerMap = new TreeMap<String, String>();
		
		public void addHeader( String key, String value )
		{
			headerMap.put( key, value );
		}
		
		public boolean parseUrl( String url )
		{
			boolean is_valid = false;
			try
			{
				if( !url.contains( "//" ) ) return is_valid;
				String[] segs = url.split( "//" );
				if( segs.length != 2 ) return is_valid;
				
				String hostport = null;
				if( !segs[1].contains( "/" ) )
				{
					path = "/";
					hostport = segs[1];
				}
				else
				{
					int pos = segs[1].indexOf( "/" );
					hostport = segs[1].substring( 0, pos );
					path = segs[1].substring( pos );
				}
				
				if( hostport.contains( ":" ) )
				{
					String[] strs = hostport.split( ":" );
					host = strs[0];
					int portValue = Integer.parseInt( strs[1] );
					// Checks the int before the narrowing cast below, so 70000 is rejected instead
					// of wrapping.
					if( portValue < 0 || portValue > 0xFFFF ) return is_valid;
					port = (short) portValue;
				}
				else
				{
					host = hostport;
					// The default is 80 regardless of the text before "//".
					port = 80;
				}				
				
				is_valid = true;
			}
			catch( Exception e )
			{
				// Any exception, such as a non-numeric port in "//a.com:x/", or a null url, ends
				// here and the method returns false; fields set before the failure keep their new
				// values.
				;
			}
			
			return is_valid;
		}
		
		@Override
		public String toString()
		{
			// The path already starts with "/", so the result shows two slashes after the port,
			// e.g. "a.com:80//x".
			return String.format( Locale.ENGLISH, "%s:%d/%s", host, port, path );
		}
	};
	
	/**
	 * A worker calls onStart each time it takes the request (again after a redirect), then at most
	 * one of onSuccess or onFailure, then onFinished. The status code passed to onFailure is -2
	 * for blocked network access, -1 for channel open or connect failures, 0 for timeouts and
	 * socket errors, and the real HTTP code otherwise. Calls come from worker threads, except for
	 * requests cancelled while still queued, whose onFinished(true) runs on the thread calling
	 * cancel.
	 */
	public interface ResponseCallback
	{
		void onStart();
		
		void onSuccess( int statusCode, Header[] headers, byte[] body );
		
		void onFailure( int statusCode, Header[] headers, byte[] body, ErrorCode error );
		
		void onFinished( boolean isUserCancel );
	};
	
	/**
	 * Only OTHER_CONNECTED changes behaviour here: with forbiddenAccessNetwork set, requests fail
	 * with FORBIDDEN_ACCESS_NETWORK before any socket is opened.
	 */
	public enum NetworkState
	{
		INVALID(0),
		OTHER_CONNECTED(1), 
		WIFI_CONNECT(2), 
		DISCONNECT(3);
		
		@Override
		public String toString()
		{
			//@formatter:off
			String val = "INVALID";
			switch(code)
			{
			case 1:	 	val = "OTHER_CONNECTED";	break;
			case 2: 	val = "WIFI_CONNECT"; 		break;
			case 3: 	val = "DISCONNECT"; 		break;
			case 0:		val = "INVALID";			break;
			}
			
			return val;
			//@formatter:on
		}
		
		private int	code	= 0;
		
		private NetworkState( int code )
		{
			this.code = code;
		}
	};	
	//@formatter:on
	
	public static class EngineConfig
	{
		//@formatter:off
		public int			threadCount		= 1;
		/**
		 * Caps how many requests all workers together may have running, enforced through
		 * runningCount.
		 */
		public int			maxRequests		= 100;
		/**
		 * Used both for the connect wait and as the whole-request limit measured from the moment
		 * the channel was opened.
		 */
		public int			timeoutMillis	= 15000;
		
		//@formatter:on
		
		public EngineConfig()
		{

		}

		/**
		 * timeoutMillis is not checked, so zero or a negative value passes and makes every time
		 * check fire at once.
		 */
		public boolean isValid()
		{
			return threadCount > 0 && maxRequests > 0;
		}
	};
	
	/**
	 * Result of parsing; headers and body stay null until parseResponse fills them.
	 */
	private static class HttpResponse
	{
		public int			statusCode;
		public HttpHeader[]	headers;
		public byte[]		body;
	};
	
	/**
	 * One submitted request; the same object goes from a queue to activeRequests and, after a
	 * redirect, back to a queue under the same id.
	 */
	private static class Request
	{
		public int						id;
		public HttpUrl					url;
		public ResponseCallback			callback;
		public RequestPriority			priority;
		/**
		 * Set from the caller's thread by cancel() and polled by the worker at each stage, so
		 * cancelling a running request takes effect at its next selector event.
		 */
		public boolean					cancelled = false;
		
		public Request( int id )
		{
			this.id = id;
		}
		
		public void cancel()
		{
			cancelled = true;
		}
		
		public boolean isCancelled()
		{
			return cancelled;
		}
	};
	
	/**
	 * Event loop for one thread: each pass takes at most one new request, expires stalled
	 * connects, waits up to 10 ms for socket events and handles them, so several requests share
	 * one selector.
	 */
	private static class NetworkWorker implements Runnable
	{
		private Selector	selector	= null;
		/**
		 * Checked only at the top of each loop pass, so a worker finishes the pass it is in before
		 * exiting.
		 */
		private volatile boolean	stopped		= false;
		private HttpEngine	engine		= null;

		public NetworkWorker( HttpEngine engine )
		{
			this.engine = engine;
		}

		public void stop()
		{
			stopped = true;
		}
		
		/**
		 * connect on a non-blocking channel usually returns before the handshake completes, so
		 * completion is detected later through OP_CONNECT. Any failure closes the channel and
		 * returns null, which the caller reports as FAIL_CHANNEL_OPEN_ERROR.
		 */
		public SocketChannel openChannel( Selector selector, String addr, short port )
		{
			SocketChannel channel = null;
			
			try
			{
				channel = SocketChannel.open();
				channel.configureBlocking( false );
				// Masking turns a wrapped short such as -1 back into 65535.
				channel.connect( new InetSocketAddress( addr, port & 0xFFFF ) );				
				channel.register( selector, SelectionKey.OP_CONNECT );				
			}
			catch( Exception e )
			{
				if( channel != null )
				{
					try
					{
						channel.close();
					}
					catch( IOException e1 )
					{
						e1.printStackTrace();
					}
				}
				channel = null;
			}			
			
			return channel;
		}
		
		@Override
		public void run()
		{
			// Per-worker bookkeeping, all keyed by the channel's hashCode: the request, its
			// accumulated reply, its open time and the channel itself. Entries for one channel are
			// added and removed together.
			TreeMap<Integer, Request> requests = new TreeMap<Integer, Request>();
			TreeMap<Integer, ByteArrayOutputStream> responseStreams = new TreeMap<Integer, ByteArrayOutputStream>();
			TreeMap<Integer, Long> channelStarts = new TreeMap<Integer, Long>();
			TreeMap<Integer, SocketChannel> channels = new TreeMap<Integer, SocketChannel>();
			
			try
			{
				try
				{
					selector = Selector.open();
				}
				catch( IOException e )
				{
					e.printStackTrace();
					return;
				}
				
				while( true )
				{
					if( stopped )
					{
						break;
					}
					
					// Returns null when the queues are empty or maxRequests is reached; the loop
					// then goes straight to socket handling.
					Request request = engine.takeNextRequest();
					if( null != request )
					{
						request.callback.onStart();
						
						// Refused before any socket is opened; onRequestFinished still runs to
						// release the running slot.
						if( forbiddenAccessNetwork && networkState == NetworkState.OTHER_CONNECTED )
						{
							request.callback.onFailure( -2, null, null, ErrorCode.FORBIDDEN_ACCESS_NETWORK );
							request.callback.onFinished( false );
							engine.onRequestFinished( request, false );
						}
						else if( request.isCancelled() )
						{
							request.callback.onFinished( true );
							engine.onRequestFinished( request, false );
						}
						else
						{
							// 发起连接
							SocketChannel channel = openChannel( selector, request.url.host, request.url.port );
						
							if( channel == null )
							{
								request.callback.onFailure( -1, null, null, ErrorCode.FAIL_CHANNEL_OPEN_ERROR );
								request.callback.onFinished( false );
								engine.onRequestFinished( request, false );
								continue;
							}

							// From here the request is owned by this worker's maps until the
							// finally block below or the pending sweep removes it.
							requests.put( channel.hashCode(), request );
							channelStarts.put( channel.hashCode(), System.currentTimeMillis() );
							channels.put( channel.hashCode(), channel );
						}
					}
					
					// Sweeps channels still connecting; one older than timeoutMillis is closed and
					// reported here, because a connect that never completes produces no selector
					// event.
					Iterator<Map.Entry<Integer, SocketChannel>> pendingIt = channels.entrySet().iterator();
					while( pendingIt.hasNext() )
					{
						Map.Entry<Integer, SocketChannel> entry = pendingIt.next();
						SocketChannel pending = entry.getValue();
						if( pending.isConnectionPending() && System.currentTimeMillis() - channelStarts.get( entry.getKey() ) > engine.config.timeoutMillis )
						{
							Request req = requests.remove( entry.getKey() );
							channelStarts.remove( entry.getKey() );
							pendingIt.remove();
							try
							{
								pending.close();
							}
							catch( IOException e )
							{
								e.printStackTrace();
							}
							if( req.isCancelled() )
							{
								req.callback.onFinished( true );
							}
							else
							{
								req.callback.onFailure( -1, null, null, ErrorCode.FAIL_CHANNEL_CONN_ERROR );
								req.callback.onFinished( false );
							}
							// This path has no finally block, so the slot is released here
							// directly.
							engine.onRequestFinished( req, false );
						}
					}
					
					try
					{
						// The 10 ms limit also paces the loop, so new queue entries are picked up
						// within about that time even when no socket is active.
						selector.select( 10 );
					}
					catch( IOException e )
					{		
						// A failed select ends this worker; the outer finally then fails every
						// request it still holds.
						break;
					}
						
					Iterator<SelectionKey> selectedIt = selector.selectedKeys().iterator();
						
					Analytics statRef = Analytics.getInstance();
						
					while( selectedIt.hasNext() )
					{
						SelectionKey key = selectedIt.next();
						// The selector never clears its selected set itself, so without this
						// remove the same key would be handled again on the next pass.
						selectedIt.remove();
							
						// 为true时关闭通道并结束该请求
						boolean needClose = false;					
						// Set only for a redirect; it tells onRequestFinished to keep the id in
						// activeRequests because the request is back in a queue.
						boolean isRequeued = false;
						// Stays -1 if the failure happens before the channel is read from the key.
						int channelId = -1;					

						try
						{						
							if( key.isConnectable() )
							{
								SocketChannel channel = (SocketChannel)key.channel();
								channelId = channel.hashCode();
								
								// 取消操作
								Request req = (Request)requests.get( channelId );
								// A continue inside this try still runs the finally below, which
								// closes the channel and releases the slot because needClose is
								// true.
								if( req.isCancelled() )
								{
									needClose = true;
									req.callback.onFinished( true );
									continue;
								}
								
								if( channel.isConnectionPending() )
								{
									try
									{
										long connStart = System.currentTimeMillis();
										boolean finished = false;
										boolean connTimeout = false;							
										
										// Waits for the handshake on this thread, polling every 10
										// ms, so one slow connect stalls every other channel of
										// this worker for up to timeoutMillis.
										while( true )
										{
											finished = channel.finishConnect();
											
											if( finished )
											{
												break;
											}
											
											if( System.currentTimeMillis() - connStart > engine.config.timeoutMillis )
											{
												connTimeout = true;
												break;
											}
												
											// If stop() interrupts the pool, this throws
											// InterruptedException, which the catch below reports
											// as a connect failure.
											Thread.sleep( 10 );										
										}
																		
										if( !finished || connTimeout )
										{
											if( AppCommon.debugMode )
											{
												AppCommon.showToast( String.format( "%s %s:%d", ErrorCode.FAIL_CHANNEL_CONN_ERROR.toString(), req.url.host, req.url.port ) );
											}
											needClose = true;
											req.callback.onFailure( -1, null, null, ErrorCode.FAIL_CHANNEL_CONN_ERROR );
											req.callback.onFinished( false );
											continue;
										}
									}
									catch( Exception e )
									{
										needClose = true;
										req.callback.onFailure( -1, null, null, ErrorCode.FAIL_CHANNEL_CONN_ERROR );
										req.callback.onFinished( false );
										if( AppCommon.debugMode )
										{
											AppCommon.showToast( String.format( "Ex %s %s:%d, current %s", ErrorCode.FAIL_CHANNEL_CONN_ERROR.toString(), req.url.host, req.url.port, AppConfig.current ) );
										}
										continue;
									}
								}
								
								// Stored before anything is read so the readable branch always
								// finds a stream for this channel.
								ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
								responseStreams.put( channel.hashCode(), responseStream );
									
								channel.configureBlocking( false );
									
								HttpUrl url = req.url;
								StringBuffer header = new StringBuffer();
								// Special form for local hosts when AppCommon.releaseChannel is
								// set: fixed query parameters are joined to the path with "&", and
								// the request line ends with a bare "\n".
								if( AppCommon.releaseChannel && url.host.contains( "127.0.0.1" ) )
								{
									header.append( String.format( "GET %s&cvid=YOUR_CVID&src=android HTTP/1.1\n", url.path ) );
								}
								else
								{
									header.append( "GET " + url.path + " HTTP/1.1\r\n" );
								}
									
								header.append( "Host: " + url.host + ":" + (url.port & 0xFFFF) + "\r\n" );
								// Asking the server to close after replying makes end-of-stream
								// mark the end of a reply with no length, which the readable
								// branch hands to parseClosedResponse.
								header.append( "Connection: close\r\n" );
								header.append( "User-agent: Mozilla/5.0\r\n" );
								header.append( "Accept-language: zh-cn\r\n" );
									
								Iterator<Map.Entry<String, String>> headerItor = url.headerMap.entrySet().iterator();
								while( headerItor.hasNext() )
								{
									Map.Entry<String, String> kv = (Map.Entry<String, String>)headerItor.next();
									header.append( (String)kv.getKey() );
									header.append( ": " );
									header.append( (String)kv.getValue() );
									header.append( "\r\n" );
								}
									
								// The empty line ends the header block; GET requests here carry no
								// body.
								header.append( "\r\n" );
									
								// One write call is made and its return value is not checked, so
								// the request relies on the header fitting in a single write.
								channel.write( ByteBuffer.wrap( header.toString().getBytes() ) );
									
								// Re-registering replaces OP_CONNECT on the existing key. Interest
								// in OP_WRITE keeps the key firing on a writable socket, which
								// lets the writable branch act as a timeout check while the reply
								// is awaited.
								channel.register( selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE );
							}
							else if( key.isReadable() )
							{
								SocketChannel channel = (SocketChannel)key.channel();
								channelId = channel.hashCode();
								
								Request req = (Request)requests.get( channelId );
								
								// 取消操作
								if( req.isCancelled() )
								{
									needClose = true;
									req.callback.onFinished( true );
									continue;
								}
								
								ByteArrayOutputStream responseStream = (ByteArrayOutputStream)responseStreams.get( channelId );
								// Reads at most 1024 bytes per event; longer replies arrive over
								// several events and are appended to the stream.
								ByteBuffer buffer = ByteBuffer.allocate( 1024 );
								buffer.clear();
								
								// -1 means the peer closed; 0 bytes may be read, in which case
								// nothing is appended.
								int readLen = channel.read( buffer );
								
								byte[] readCopy = null;
								readCopy = buffer.array();
								// Only bytes up to the buffer position are valid; the rest of the
								// 1024-byte array is unused.
								byte[] copyfinal = new byte[buffer.position()];
								System.arraycopy( readCopy, 0, copyfinal, 0, copyfinal.length );
											
								responseStream.write( copyfinal );
											
								long start = channelStarts.get( channel.hashCode() );						
								// Elapsed time counts from when the channel was opened, so
								// connecting and reading share one timeoutMillis budget.
								boolean isTimeout = (System.currentTimeMillis() - start) > engine.config.timeoutMillis ? true : false;

								// Parses the whole accumulated reply each time; it stays null
								// until the headers and body are complete.
								HttpResponse response = parseResponse( responseStream.toByteArray() );
								if( response == null && readLen == -1 )
								{
									// On end-of-stream a reply without Content-Length or chunked
									// encoding is complete, so it is parsed with the body taken as
									// everything after the headers.
									response = parseClosedResponse( responseStream.toByteArray() );
								}
																
								if( response == null )
								{
									// 数据未收完且未超时，继续等待
									if( !isTimeout && readLen != -1 )
									{
										// Leaves needClose false so the channel stays open for the
										// next read event.
										continue;
									}

									// Reached on timeout, or on end-of-stream with a reply that
									// still cannot be parsed; both are reported as
									// FAIL_HTTP_READ_TIME_OUT.
									statRef.record( "Engine.HttpError.-1" );
									req.callback.onFailure( 0, null, null, ErrorCode.FAIL_HTTP_READ_TIME_OUT );
									req.callback.onFinished( false );
								}
								else if( response.statusCode >= 500 )
								{
									// Checked before the 3xx and 2xx ranges, so any code of 500 or
									// above is reported as FAIL_LOGIC_ERROR.
									statRef.record( "Engine.HttpError." + response.statusCode );
									req.callback.onFailure( response.statusCode, response.headers, response.body, ErrorCode.FAIL_LOGIC_ERROR );
									req.callback.onFinished( false );
								}
								else if( response.statusCode == 403 )
								{
									// 403 is singled out; other 4xx codes fall to the final else.
									statRef.record( "Engine.HttpError." + response.statusCode );
									req.callback.onFailure( response.statusCode, response.headers, response.body, ErrorCode.NEED_HIGHLEVEL_VERSION );
									req.callback.onFinished( false );
								}
								else if( (response.statusCode <= 399) && (response.statusCode >= 300) )
								{
									String location = null;
									// Header names are compared trimmed and ignoring case, so
									// "location" and " Location" both match; the first match wins.
									for( int i = 0; i < response.headers.length; i++ )
									{								
										if( response.headers[i].getName().trim().compareToIgnoreCase( "location" ) == 0 )
										{
											location = response.headers[i].getValue().trim();
											break;
										}
									}

									// A relative Location is resolved against the host of the request.
									if( location != null && location.startsWith( "/" ) && !location.startsWith( "//" ) )
										location = "//" + req.url.host + ":" + req.url.port + location;

									// A fresh HttpUrl, so extra headers added to the original URL
									// are not sent with the redirected request.
									HttpUrl url = new HttpUrl();

									// No Location, an empty one, or one parseUrl rejects (for
									// example a URL with no "//") ends the request with
									// FAIL_HOST_IS_INVALID.
									if( (location == null || location.isEmpty()) || !url.parseUrl( location ) )
									{
										statRef.record( "Engine.HttpError." + response.statusCode );
										req.callback.onFailure( response.statusCode, response.headers, response.body, ErrorCode.FAIL_HOST_IS_INVALID );
										req.callback.onFinished( false );
										isRequeued = false;
									}
									else
									{
										// 重定向：换成新地址重新排队
										isRequeued = true;
										// The request keeps its id and priority; because ids are
										// TreeMap keys, it is taken ahead of newer requests of the
										// same priority.
										req.url = url;
										engine.requeue( req );
									}
								}
								else if( (response.statusCode <= 299) && (response.statusCode >= 200) )
								{
									req.callback.onSuccess( response.statusCode, response.headers, response.body );
									req.callback.onFinished( false );
								}
								else
								{
									// Covers 1xx and every 4xx except 403.
									statRef.record( "Engine.HttpError." + response.statusCode );
									req.callback.onFailure( response.statusCode, response.headers, response.body, ErrorCode.FAIL_HTTP_CODE_ERROR );
									req.callback.onFinished( false );							
								}

								// Every outcome that reaches here is final for this channel,
								// redirects included, since a redirect uses a new connection.
								needClose = true;
								continue;							
							}
							else if( key.isWritable() )
							{
								// Fires repeatedly while the request is waiting for its reply; its
								// only job is the cancel and timeout checks.
								SocketChannel channel = (SocketChannel)key.channel();							
								channelId = channel.hashCode();							
								
								// 取消操作
								Request req = (Request)requests.get( channelId );
								if( req.isCancelled() )
								{
									needClose = true;
									req.callback.onFinished( true );
									continue;
								}
								
								long start = channelStarts.get( channel.hashCode() );
								
								boolean isTimeout = (System.currentTimeMillis() - start) > engine.config.timeoutMillis ? true : false;
								if( isTimeout )
								{
									statRef.record( "Engine.HttpError.-1" );
									req.callback.onFailure( 0, null, null, ErrorCode.FAIL_HTTP_READ_TIME_OUT );
									req.callback.onFinished( false );
									needClose = true;
								}
							}
						}
						catch( Exception e )
						{
							// Uses channelId, so this lookup needs the failure to happen after the
							// channel was read from the key.
							ResponseCallback callback = ((Request)requests.get( channelId )).callback;
							callback.onFailure( 0, null, null, ErrorCode.FAIL_NETWORK_ERROR );
							callback.onFinished( false );					
							needClose = true;
						}
						finally
						{			
							// Runs after every handled key, including the continue paths above;
							// only keys marked needClose are torn down.
							if( needClose )
							{
								SocketChannel channel = (SocketChannel)key.channel();
								int channelId2 = channel.hashCode();
								try
								{
									channel.close();
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
								ByteArrayOutputStream responseStream = (ByteArrayOutputStream)responseStreams.get( channel.hashCode() );
								if( responseStream != null )
								{
									try
									{
										responseStream.close();
									}
									catch( IOException e )
									{
										e.printStackTrace();
									}
								}
								
								// Fetched before the removals below so onRequestFinished still
								// gets the request.
								Request request2 = (Request)requests.get( channelId2 );
								responseStreams.remove( channelId2 );
								requests.remove( channelId2 );
								channelStarts.remove( channelId2 );
								channels.remove( channelId2 );
								
								// With isRequeued true the id stays in activeRequests, so cancel
								// can still find the request while it waits in a queue again.
								engine.onRequestFinished( request2, isRequeued );
							}						
						}
					}				
				}
			}
			finally
			{
				// 清理垃圾
				for( Map.Entry<Integer, ByteArrayOutputStream> item : responseStreams.entrySet() )
				{
					try
					{
						item.getValue().close();
					}
					catch( IOException e2 )
					{
						e2.printStackTrace();
					}
				}

				// 清理未执行的任务
				Iterator it = requests.entrySet().iterator();
				// Whatever this worker still holds when it exits is reported: cancelled requests
				// get onFinished(true) only, the rest get FAIL_NETWORK_ERROR and have their slot
				// released.
				while( it.hasNext() )
				{
					Map.Entry block = (Map.Entry)it.next();

					Request request = (Request)block.getValue();
					if( request.isCancelled() )
					{
						request.callback.onFinished( true );
					}
					else
					{
						request.callback.onFailure( 0, null, null, ErrorCode.FAIL_NETWORK_ERROR );
						request.callback.onFinished( false );
						engine.onRequestFinished( request, false );
					}					
				}

				// Closes channels still open, including those that were still connecting.
				Iterator it2 = channels.entrySet().iterator();
				while( it2.hasNext() )
				{
					Map.Entry block = (Map.Entry)it2.next();
					SocketChannel channel = (SocketChannel)block.getValue();
					if( channel != null && channel.isOpen() )
					{
						try
						{
							channel.close();
						}
						catch( IOException e1 )
						{
							e1.printStackTrace();
						}
					}
				}

				requests.clear();
				responseStreams.clear();
				channelStarts.clear();
				channels.clear();

				// Closing the selector also cancels any keys still registered with it.
				if( selector != null )
				{
					try
					{
						selector.close();
					}
					catch( IOException e3 )
					{
						e3.printStackTrace();
					}
				}
			}
		}
	};
	
	//@formatter:off
	public boolean start( EngineConfig config )
	{
		// Returns false and does nothing for a null or invalid config. On success the workers are
		// already running and will poll the queues.
		boolean isOk = false;
		
		if( config != null && config.isValid() )
		{
			try
			{
				// "utf-8" is always supported, so the catch does not run in practice; these
				// assignments are what the parsers depend on.
				lfSeparator		  		= "\r\n\n".getBytes( "utf-8" );
				headerSeparator  		= "\r\n\r\n".getBytes( "utf-8" );
				chunkTerminator  		= "0\r\n\r\n".getBytes( "utf-8" );
				crlf			  		= "\r\n".getBytes("utf-8");
				
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}
			
			this.config = config;
			// One pool thread per worker, so every worker runs at once and none waits for another
			// to finish.
			executor = Executors.newFixedThreadPool( this.config.threadCount );
			
			for( int i = 0; i < config.threadCount; ++i )
			{
				NetworkWorker worker = new NetworkWorker( this );
				executor.execute( worker );
				workersLock.lock();
				workers.put( worker.hashCode(), worker );
				workersLock.unlock();
			}
			
			isOk = true;
		}
		
		return isOk;
	}

	
	/**
	 * Queued requests are dropped without any callback; requests already running are failed by
	 * each worker's outer finally once it sees the stop flag or is interrupted.
	 */
	public void stop()
	{
		workersLock.lock();
		for( Map.Entry<Integer, NetworkWorker> entry : workers.entrySet() )
		{
			entry.getValue().stop();
		}
		workers.clear();
		workersLock.unlock();
		
		activeLock.lock();
		
		activeRequests.clear();
		
		activeLock.unlock();
		
		highLock.lock();
		highQueue.clear();
		highLock.unlock();
		
		normalLock.lock();
		normalQueue.clear();
		normalLock.unlock();
		
		lowLock.lock();
		lowQueue.clear();
		lowLock.unlock();
		
		// Interrupts the worker threads; a worker in the connect wait fails that connect and then
		// exits at its next loop check.
		executor.shutdownNow();
	}
	
	/**
	 * Looks for each id in the high, normal and low queues and then among active requests,
	 * returning as soon as every id has been found. Queued matches are removed and get
	 * onFinished(true) at once; active ones are only flagged, and their worker reports the
	 * cancellation. Ids found nowhere are ignored.
	 */
	public void cancel( int[] ids )
	{
		ArrayList<Integer> idList = new ArrayList<Integer>();
		
		for( int i = 0; i < ids.length; ++i )
		{
			idList.add( ids[i] );
		}
		
		try
		{
			highLock.lock();
			
			// Iterating from the end means removing index i does not shift the entries still to be
			// visited.
			for( int i = idList.size() - 1; i >= 0; --i )
			{
				int curr = idList.get( i );
				
				if( highQueue.containsKey( curr ) )
				{
					Request request = highQueue.remove( curr );
					request.cancel();
					request.callback.onFinished( true );
					// i is an int, so ArrayList.remove removes by position, not by value.
					idList.remove( i );
				}
			}
			
			if( idList.size() == 0 )
			{
				return;
			}
		}
		finally
		{
			highLock.unlock();
		}
		
		try
		{
			normalLock.lock();
			
			for( int i = idList.size() - 1; i >= 0; --i )
			{
				int curr = idList.get( i );
				
				if( normalQueue.containsKey( curr ) )
				{
					Request request = normalQueue.remove( curr );
					request.cancel();
					request.callback.onFinished( true );
					idList.remove( i );
				}
			}
			
			if( idList.size() == 0 )
			{
				return;
			}
		}
		finally
		{
			normalLock.unlock();
		}
		
		try
		{
			lowLock.lock();
			
			for( int i = idList.size() - 1; i >= 0; --i )
			{
				int curr = idList.get( i );
				
				if( lowQueue.containsKey( curr ) )
				{
					Request request = lowQueue.remove( curr );
					request.cancel();
					request.callback.onFinished( true );
					idList.remove( i );
				}
			}
			
			if( idList.size() == 0 )
			{
				return;
			}
		}
		finally
		{
			lowLock.unlock();
		}
		
		try
		{
			activeLock.lock();
			
			for( int i = idList.size() - 1; i >= 0; --i )
			{
				int curr = idList.get( i );
				
				if( activeRequests.containsKey( curr ) )
				{
					// Left in the map; the worker removes it through onRequestFinished when it
					// notices the flag.
					Request request = activeRequests.get( curr );
					request.cancel();
					idList.remove( i );
				}
			}
			
			if( idList.size() == 0 )
			{
				return;
			}
		}
		finally
		{
			activeLock.unlock();
		}
	}
	
	/**
	 * Static: affects every engine; workers read the value when they start each request.
	 */
	public static void setNetworkState( NetworkState state )
	{
		networkState = state;
	}
	
	public static void setForbiddenAccessNetwork( boolean forbidden )
	{
		forbiddenAccessNetwork = forbidden;
	}
	
	/**
	 * Returns null until the bytes hold a complete reply: headers ended by a blank line and a body
	 * framed by Content-Length or chunked encoding. Replies framed only by connection close also
	 * return null and are handled by parseClosedResponse. Any exception, such as a non-numeric
	 * status or length, also yields null.
	 */
	private static HttpResponse parseResponse( byte[] response )
	{
		HttpResponse retResponse = null;

		try
		{
			AtomicInteger mode = new AtomicInteger( -1 );
			// mode reports which pattern matched: 0 for "\r\n\n", 1 for "\r\n\r\n". At the same
			// position the LF-only one is tried first.
			int headerEndPos = indexOfSequence( response, 0, mode, lfSeparator, headerSeparator );
			
			if( headerEndPos != -1 )
			{
				retResponse = new HttpResponse();
				
				String headerStr = new String( Arrays.copyOf( response, headerEndPos ), "utf-8" );
				
				String[] headerItemStrs = headerStr.split( "\r\n" );
				// "HTTP/1.1 200 OK" splits into three tokens and the second, "200", becomes the
				// status code.
				String[] statusLineStrs = headerItemStrs[0].split( " " );
				if( statusLineStrs.length < 2 )// 2 parts required
				{
					return null;
				}
				retResponse.statusCode = Integer.valueOf( statusLineStrs[1] );
				// One slot per header line; the status line is skipped.
				retResponse.headers = new HttpHeader[headerItemStrs.length - 1];
					
				int contentLength = -1;
				boolean isChunked = false;

				for( int i = 1; i < headerItemStrs.length; ++i )
				{
					String[] kv = new String[2];					
					
 					int pos = headerItemStrs[i].indexOf( ":" );					
					if( pos == -1 )
					{
						return null;
					}
					
					kv[0] = headerItemStrs[i].substring( 0, pos );
					kv[1] = headerItemStrs[i].substring( pos + 1 );
					
					// When the header appears more than once, the last one wins.
					contentLength = kv[0].trim().equalsIgnoreCase( "Content-Length" ) ? 
									Integer.valueOf( kv[1].trim() ) : contentLength;

					isChunked = kv[0].trim().equalsIgnoreCase( "Transfer-Encoding" ) &&
								kv[1].trim().equalsIgnoreCase( "chunked" ) ? 
								true : isChunked;

					HttpHeader header = new HttpHeader( kv[0], kv[1] );
					retResponse.headers[i - 1] = header;
				}

				// Skips the separator itself: 3 bytes for "\r\n\n", 4 for "\r\n\r\n".
				int contentStartPos = headerEndPos + (mode.get() == 0 ? lfSeparator.length : headerSeparator.length);
				
				// Requires an exact length match. Example: separator found at 40 with mode 1 puts
				// the body at 44; with Content-Length 10 the reply is accepted only at 54 bytes,
				// and at 50 bytes null tells the caller to keep reading.
				if( contentLength != -1 )
				{
					if( contentLength == 0 )
					{
						retResponse.body = new byte[0];
					}
					else if( contentStartPos + contentLength == response.length )
					{
						byte[] content = new byte[response.length - contentStartPos];
						System.arraycopy( response, contentStartPos, content, 0, content.length );
						retResponse.body = content;
					}
					else
					{
						return null;
					}
				}
				else if( isChunked )
				{
					// 验证完整性
					if( response.length < chunkTerminator.length )
					{
						return null;
					}
					
					// A chunked body is treated as complete only once the bytes end with the
					// terminating "0\r\n\r\n".
					boolean isValid = true;
					int rlen1 = chunkTerminator.length;
					int rlen2 = response.length;
					for( int i = 1; i <= rlen1; i++ )
					{
						if( chunkTerminator[rlen1 - i] != response[rlen2 - i] )
						{
							isValid = false;
							break;
						}
					}
					
					if( !isValid )
					{						
						return null;
					}
					
					// Decoded data is never longer than the raw body, so this size always has
					// room.
					byte[] tempDatas = new byte[response.length - contentStartPos];
					int act = 0;
					
					AtomicInteger tempMode = new AtomicInteger( 0 );
					int findCr;
					int startPos = contentStartPos;
					
					// Trace for "5\r\nhello\r\n0\r\n\r\n": the size line "5" copies "hello"; the
					// CRLF after it leads to the size line "0", which copies nothing; the next
					// CRLF is the last two bytes, so the loop stops with act = 5.
					while( true )
					{
						findCr = indexOfSequence( response, startPos, tempMode, crlf );
						
						// 已到结尾或找不到分隔符
						if( findCr == rlen2 - crlf.length || findCr == -1 )
						{
							break;
						}
						
						// The size line must be plain hex; anything else, such as chunk
						// extensions, throws and the method returns null.
						int chunkSize = Integer.valueOf( new String( response, startPos, findCr - startPos ), 16 );
						
						int dataPos = findCr + crlf.length;
											
						System.arraycopy( response, dataPos, tempDatas, act, chunkSize );
						act += chunkSize;
						
						// 没有下一块，则计算完成
						findCr = indexOfSequence( response, dataPos + chunkSize, tempMode, crlf );
						// A CRLF ending exactly at the last two bytes means the terminator was
						// reached.
						if( findCr == rlen2 - crlf.length || findCr == -1 )
						{
							break;
						}
						
						startPos = findCr + crlf.length;
					}
					
					// 服务器没有返回完整数据
					if( findCr == -1 )
					{
						return null;
					}
					
					// Copies only the act bytes actually filled.
					retResponse.body = new byte[act];
					System.arraycopy( tempDatas, 0, retResponse.body, 0, act );
				}
				else
				{
					// With neither framing header the end of the body cannot be known from the
					// bytes alone.
					return null;
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			retResponse = null;
		}
		
		return retResponse;
	}
	
	/**
	 * Used only after end-of-stream. It appends a synthetic "Content-Length: 0" header so
	 * parseResponse accepts the header block, then takes every byte after the separator as the
	 * body. Example: "HTTP/1.0 200 OK\r\nServer: x\r\n\r\nabc" gives header "Server" and body
	 * "abc".
	 */
	private static HttpResponse parseClosedResponse( byte[] response ) throws IOException
	{
		AtomicInteger mode = new AtomicInteger( -1 );
		int headerEndPos = indexOfSequence( response, 0, mode, lfSeparator, headerSeparator );
		if( headerEndPos == -1 )
		{
			return null;
		}
		int contentStartPos = headerEndPos + (mode.get() == 0 ? lfSeparator.length : headerSeparator.length);
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write( response, 0, headerEndPos );
		head.write( "\r\nContent-Length: 0\r\n\r\n".getBytes( "utf-8" ) );
		HttpResponse retResponse = parseResponse( head.toByteArray() );
		if( retResponse == null )
		{
			return null;
		}
		// Skips the last header, which is the synthetic one; a real length or transfer-encoding
		// header means the connection closed before a framed body was complete, so null is
		// returned.
		for( int i = 0; i < retResponse.headers.length - 1; i++ )
		{
			String name = retResponse.headers[i].getName().trim();
			if( name.equalsIgnoreCase( "Content-Length" ) || name.equalsIgnoreCase( "Transfer-Encoding" ) )
			{
				return null;
			}
		}
		// Drops the synthetic header so callers see only what the server sent.
		retResponse.headers = Arrays.copyOf( retResponse.headers, retResponse.headers.length - 1 );
		retResponse.body = Arrays.copyOfRange( response, contentStartPos, response.length );
		return retResponse;
	}
	
	/**
	 * Returns the first position at or after offset where any of the sequences begins, and sets
	 * mode to that sequence's index. Sequences are tried in argument order at each position.
	 * Returns -1 and leaves mode untouched when nothing matches; a sequence that would run past
	 * the end is not tried there.
	 */
	private static int indexOfSequence( byte[] ref, int offset, AtomicInteger mode, byte[] ... seqs )
	{
		int len = ref.length;
		int begin = -1;
				
		for( int i = offset; i < len; ++i )
		{
			for( int j = 0; j < seqs.length; j++ )
			{
				byte[] seq = seqs[j];
				int seqLen = seq.length;
				
				if( i + seqLen > ref.length )
				{
					continue;
				}
				
				boolean found = true;
				
				for( int k = 0; k < seqLen; ++k )
				{
					if( seq[k] != ref[i + k] )
					{
						found = false;
						break;
					}
				}
				
				if( found )
				{
					begin = i;
				}
				
				if( begin != -1 )
				{
					mode.set( j );
					break;
				}				
			}
			
			if( begin != -1 )
			{
				break;
			}
		}
		
		return begin;
	}

	/**
	 * The three arrays are read in parallel by index and must each be at least as long as urls.
	 */
	public int[] submitAll( HttpUrl[] urls, ResponseCallback[] callbacks, RequestPriority[] priorities )
	{
		int[] requestIds = new int[urls.length];
		
		for( int i = 0; i < urls.length; ++i )
		{
			requestIds[i] = submit( urls[i], callbacks[i], priorities[i] );
		}		
		
		return requestIds;
	}
	
	/**
	 * The request becomes visible to workers as soon as it is put in its queue, so its callbacks
	 * may start before this method returns.
	 */
	public int submit( HttpUrl url, ResponseCallback callback, RequestPriority priority )
	{
		int id = requestIdCounter.incrementAndGet();
		
		Request task = new Request( id );
		
		task.url = url;
		task.callback = callback;
		task.priority = priority;
		
		switch( priority )
		{
		case HIGH:
			highLock.lock();
			highQueue.put( id, task );
			highLock.unlock();
			break;
		case NORMAL:
			normalLock.lock();
			normalQueue.put( id, task );
			normalLock.unlock();
			break;
		case LOW:
			lowLock.lock();
			lowQueue.put( id, task );
			lowLock.unlock();
			break;
		// INVALID and COUNT land here: the id is returned but the request is never queued, so its
		// callback is never called.
		default:
			break;
		}
		
		return id;
	}
	
	/**
	 * Rotates across the queues. With all three always full, calls 1 to 5 take high, call 6 resets
	 * the high count and takes normal, and the cycle repeats; after five normal turns the next
	 * fallthrough reaches low. Low alternates between taking one request and resetting its count,
	 * so only every other fallthrough takes low. The oldest id in a queue goes first.
	 */
	private Request takeNextRequest()
	{
		Request task = null;
		
		if( runningCount.get() < config.maxRequests )
		{
			// Reserves a slot before looking, so concurrent workers cannot exceed maxRequests; the
			// slot is returned below if nothing is found.
			runningCount.incrementAndGet();
			
			if( highServedCount.get() < 5 )
			{
				highLock.lock();
				try
				{
					int highKey = -1;
					Iterator<Map.Entry<Integer, Request>> iter = highQueue.entrySet().iterator();
					if( iter.hasNext() )
					{
						// TreeMap keys are ordered, so the first key is the smallest and therefore
						// oldest id.
						highKey = iter.next().getKey();
					}
					
					if( highKey != -1 )
					{
						task = highQueue.remove( highKey );
					}
					else
					{
						task = null;
					}				
				}
				finally
				{
					highLock.unlock();
				}
			}
			else
			{
				// Skips high for this call only, giving normal a turn even when high requests are
				// waiting.
				highServedCount.set( 0 );
			}
			
			if( task != null )
			{
				highServedCount.incrementAndGet();
			}
			else
			{
				if( normalServedCount.get() < 5 )
				{
					normalLock.lock();
					try
					{
						int normalKey = -1;
						Iterator<Map.Entry<Integer, Request>> iter = normalQueue.entrySet().iterator();
						if( iter.hasNext() )
						{
							normalKey = iter.next().getKey();
						}
						
						if( normalKey != -1 )
						{
							task = normalQueue.remove( normalKey );
						}
					}
					finally
					{
						normalLock.unlock();
					}
				}
				else
				{
					normalServedCount.set( 0 );
				}
				
				if( task != null )
				{
					normalServedCount.incrementAndGet();
				}
				else
				{
					if( lowServedCount.get() < 1 )
					{
						lowLock.lock();
						try
						{
							int lowKey = -1;
							Iterator<Map.Entry<Integer, Request>> iter = lowQueue.entrySet().iterator();
							if( iter.hasNext() )
							{
								lowKey = iter.next().getKey();
							}
							
							if( lowKey != -1 )
							{
								task = lowQueue.remove( lowKey );
							}
						}
						finally
						{
							lowLock.unlock();
						}
					}
					else
					{
						lowServedCount.set( 0 );
					}
					
					if( task != null )
					{
						lowServedCount.incrementAndGet();
					}
				}
			}		
			
			// A taken request is recorded as active so cancel can still reach it after it leaves
			// its queue.
			if( task == null )
			{
				runningCount.decrementAndGet();
			}
			else
			{
				activeLock.lock();
				activeRequests.put( task.id, task );
				activeLock.unlock();
			}
		}
		
		return task;
	}
	
	/**
	 * Must be called once for every request takeNextRequest returned, including redirects, or
	 * runningCount never falls back and new work stops once it reaches maxRequests.
	 */
	private void onRequestFinished( Request request, boolean isRequeued )
	{
		runningCount.decrementAndGet();
		
		if( !isRequeued )
		{
			activeLock.lock();
			activeRequests.remove( request.id );
			activeLock.unlock();
		}		
	}
	
	/**
	 * Puts the request back under its existing id; submit is not used because it would assign a
	 * new id the caller does not know.
	 */
	private void requeue( Request request )
	{
		switch( request.priority )
		{
		case HIGH:
			highLock.lock();
			highQueue.put( request.id, request );
			highLock.unlock();
			break;
		case NORMAL:
			normalLock.lock();
			normalQueue.put( request.id, request );
			normalLock.unlock();
			break;
		case LOW:
			lowLock.lock();
			lowQueue.put( request.id, request );
			lowLock.unlock();
			break;
		default:
			break;
		}
	}
}
