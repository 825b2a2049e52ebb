/*
 * Accepts TCP requests, keeps them in a pending queue and a birth-time queue, and drives the
 * selector and request-queue threads that send them. add() numbers each request and routes it.
 * Connection and heartbeat requests are deduplicated, no-ack and bypass requests go straight to
 * dispatch, and other requests are staged while an earlier one with the same cache key is
 * registered. dispatch() queues a request, restarts dead threads and wakes the selector to write.
 * failAll() fails everything still queued, and stop() halts the threads and drops the client.
 */
package com.tencent.teg.network.tcp;

import android.os.Handler;
import android.os.Looper;

import com.tencent.teg.network.RequestQueue;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;
import com.tencent.teg.util.NetworkUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TcpRequestQueue implements RequestQueue {
	private AtomicInteger sequence = new AtomicInteger();

	/**
	 * A key mapped to null means one request with that key was dispatched and none are waiting;
	 * later requests with the key collect in the list instead of being dispatched.
	 */
	private Map<String, Queue<Request<?>>> cacheKeyQueues = new HashMap<String, Queue<Request<?>>>();// <cacheKey, Queue<request>>(exclude heartbeat)

	//添加request时先放入该队列，之后唤醒selector线程统一处理
	private final PriorityBlockingQueue<Request<?>> pendingQueue;

	// 所有等待中的request，优先队列按请求创建时间排序
	private Queue<Request<?>> sortedQueue;

	private SocketSelectorThread selectorThread;

	private RequestQueueThread requestQueueThread;

	private volatile boolean closing = false;

	private volatile boolean checking = false;

	private final ResponseDelivery mainDelivery;

	private final ResponseDelivery workerDelivery;

	private TcpClient client;

	private ExecutorService workerPool;

	public TcpRequestQueue(TcpClient client) {
		sortedQueue = new PriorityBlockingQueue<Request<?>>(11, new BirthTimeComparator(this));

		// This queue uses the requests' natural ordering, so each request put here must be
		// Comparable with the others.
		pendingQueue = new PriorityBlockingQueue<Request<?>>();
		this.client = client;

		mainDelivery = new ExecutorResponseDelivery(new Handler(Looper.getMainLooper()));

		// When the bounded task queue is full, DiscardOldestPolicy drops the oldest queued task to
		// make room, so an old delivery can be lost rather than the caller blocking.
		workerPool = new ThreadPoolExecutor(ConstantUtil.INSTANTCE.getTcpThreadCount(), ConstantUtil.INSTANTCE.getTcpMaxThreadCount(),
				60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(ConstantUtil.INSTANTCE.getTcpQueueCount()),
				new ConnectWorkerThreadFactory(this), new ThreadPoolExecutor.DiscardOldestPolicy());

		workerDelivery = new ExecutorResponseDelivery(workerPool);

		client.setRequestQueue(this);
	}

	/**
	 * This only sets the cancel flag; requests stay queued, and DeliveryRunnable later finishes a
	 * canceled one without calling its handlers. Requests never added to sortedQueue, such as
	 * no-ack ones, are not reached.
	 */
	private void cancelMatching(RequestFilter filter) {
		for (Request<?> request : sortedQueue) {
			if (filter.matches(request)) {
				request.cancel();
			}
		}
	}

	private synchronized <T> Request<T> dispatch(Request<T> request) {
		//未连接时检查连接
		if (!client.isConnected() && NetworkUtil.isEmpty(request.getTag())) {
			// Only untagged requests trigger a heartbeat while the client is disconnected.
			checkConnection();
		}

		pendingQueue.add(request);

		if (selectorThread == null || !selectorThread.isAlive()
				|| selectorThread.getState() == Thread.State.TERMINATED) {
			selectorThread = new SocketSelectorThread(this);
			selectorThread.start();
		}

		// This must follow the add above, because wakeupToWrite does nothing while the pending
		// queue is empty.
		selectorThread.wakeupToWrite();

		//防止队列阻塞，中断队列的执行，重新执行
		if (requestQueueThread != null && !requestQueueThread.isInterrupted()) {
			requestQueueThread.interrupt();
		}

		//启动线程执行队列的处理
		if (requestQueueThread == null || !requestQueueThread.isAlive() || requestQueueThread.getState() == Thread.State.TERMINATED) {
			requestQueueThread = new RequestQueueThread(this);
			requestQueueThread.start();
		}
		return request;
	}

	@Override
	public final void stop() {
		Logger.info("TCP stop!");
		// The threads are told to stop first, so the selector thread does not reconnect the
		// channel closed below.
		if (selectorThread != null) {
			selectorThread.shutdown();
		}

		if (requestQueueThread != null) {
			requestQueueThread.requestStop();
		}

		client.closeChannel();
		client = null;
		// shutdown() lets already queued worker tasks run but takes no new ones.
		workerPool.shutdown();
	}

	@Override
	public final void onRequestAdded(Request<?> request) {
	}

	@Override
	public final void cancelAll(final Object tag) {
		if (tag == null) {
			throw new IllegalArgumentException("Cannot cancelAll with a null tag");
		}

		cancelMatching(new TagCancelFilter(this, tag));
	}

	@Override
	public final void failAll(Throwable t) {
		synchronized (this) {
			if (!closing) {
				closing = true;
			} else {
				return;
			}
		}

		// Pending requests are merged into sortedQueue so that one loop fails both, each once.
		pendingQueue.removeAll(sortedQueue);
		// Calling removeAll first means addAll adds no duplicates. For example, pending {A,B} and
		// sorted {A,C} leave sorted {A,B,C} and pending {B}, which is then cleared.
		sortedQueue.addAll(pendingQueue);

		pendingQueue.clear();

		for (Request<?> request : sortedQueue) {
			// The PriorityBlockingQueue iterator walks a copy taken when the loop starts, so each
			// request can be removed as it is handled without disturbing the loop.
			sortedQueue.remove(request);
			//根据request tag，用来区分这是连接消息还是上传的普通消息
			if (!NetworkUtil.isEmpty(request.getTag())) {
				request.finish("tcp-network-not-reachable-close");
				if (Constants.TCP_CONN.equals(request.getTag()) || Constants.TCP_HEARTBEAT.equals(request.getTag())) {
					continue;// Connection and heartbeat requests get no error callback
				}
			}
			//通过ResponseDelivery回调发送失败的消息
			NetworkError error = new NetworkError(10100, t);
			// A positive command sends the error to the main thread; zero or negative sends it to
			// the worker pool.
			if (request.getCommand() > 0) {
				mainDelivery.postError(request, error);
			} else {
				workerDelivery.postError(request, error);
			}

		}

		//防止队列阻塞，中断队列的执行，重新执行
		if (requestQueueThread != null && !requestQueueThread.isInterrupted()) {
			requestQueueThread.interrupt();
		}

		closing = false;
	}

	@Override
	public final <T> Request<T> add(Request<T> request) {

		request.setSendQueue(this);

		request.setSeq(sequence.incrementAndGet());

		request.addEvent("tcp-add-to-queue : " + request.getTag());

		//按tag处理连接、心跳等特殊消息
		if (!NetworkUtil.isEmpty(request.getTag())) {
			if (Constants.TCP_CONN.equals(request.getTag()) || Constants.TCP_HEARTBEAT.equals(request.getTag())) {
				// contains() uses equals(). A connection or heartbeat request already waiting
				// makes add return null, and the new one is not sent.
				if (sortedQueue.contains(request))
					return null;

				sortedQueue.add(request);

				return dispatch(request);

			}

			//发送消息的tag是no_ack等标签的时候，直接放入到selectorThread进行处理
			if (Constants.TCP_NOACK.equals(request.getTag()) || Constants.TCP_BYPASS.equals(request.getTag()) || Constants.TCP_BYPASS_SECONDARY.equals(request.getTag())) {
				// These requests skip sortedQueue and the cache-key staging, so cancelAll does not
				// reach them and failAll finds them only in the pending queue.
				return dispatch(request);
			}
		}

		sortedQueue.add(request);
		//相同cacheKey的请求在途时先挂起
		synchronized (cacheKeyQueues) {
			String cacheKey = request.getCacheKey();
			// For example, three adds with key k: the first stores k→null and is dispatched, the
			// second creates the list [2], and the third appends to give [2,3].
			if (cacheKeyQueues.containsKey(cacheKey)) {
				Queue<Request<?>> stagedRequests = cacheKeyQueues.get(cacheKey);

				if (stagedRequests == null) {
					stagedRequests = new LinkedList<Request<?>>();
				}
				stagedRequests.add(request);
				cacheKeyQueues.put(cacheKey, stagedRequests);

				Logger.debug("IRequest for cacheKey=%s is in flight, putting on hold.", cacheKey);
			} else {
				cacheKeyQueues.put(cacheKey, null);
				dispatch(request);
			}
		}

		return request;

	}

	@Override
	public final void checkConnection() {

		// Skips the check if one is already running, or once stop() has dropped the client; the
		// flag is held for the whole heartbeat() call.
		TcpClient current = client;
		// current is read once, so a stop() after this check cannot null the client in the middle
		// of the heartbeat call.
		if (checking || current == null)
			return;

		checking = true;
		Logger.info("TCP check!");
		current.heartbeat();
		checking = false;
	}

	public final TcpClient getClient() {
		return client;
	}

	public final ResponseDelivery getMainDelivery() {
		return mainDelivery;
	}

	public final ResponseDelivery getWorkerDelivery() {
		return workerDelivery;
	}

	public final PriorityBlockingQueue<Request<?>> getPendingQueue() {
		return pendingQueue;
	}

	public final Queue<Request<?>> getSortedQueue() {
		return sortedQueue;
	}

	/**
	 * This is the live staging map. add locks on the map itself, so other users should lock the
	 * same object.
	 */
	public final Map<String, Queue<Request<?>>> getInFlight() {
		return cacheKeyQueues;
	}

	public final SocketSelectorThread getSelectorThread() {
		return selectorThread;
	}

	public final void start() {
		Logger.info("TCP start!");

		selectorThread = new SocketSelectorThread(this);
		requestQueueThread = new RequestQueueThread(this);

		selectorThread.start();
		requestQueueThread.start();
	}

}
