/*
 * Wraps a ProtocolInitListener as a Runnable so its onFinish callback can run on any thread or
 * handler; the listener must be non-null.
 */
package com.netease.ntunisdk.base.protocol;

//检查最新协议流程，结束后调用方法
class ProtocolInitFinishRunnable implements Runnable {
	private final ProtocolInitListener protocolInitListener;

	ProtocolInitFinishRunnable(ProtocolInitListener protocolInitListener) {
		this.protocolInitListener = protocolInitListener;
	}

	@Override
	public void run() {
		protocolInitListener.onFinish();
	}
}
