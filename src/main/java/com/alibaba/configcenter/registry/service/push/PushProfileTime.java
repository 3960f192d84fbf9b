/*
 * Holds millisecond timestamps that push stages write into public fields; each method returns the
 * gap between two of them. A field left at 0 makes its gaps meaningless: a task that found no
 * clients never sets pushTaskOverTime, so totalConsumeTime can come out negative.
 */
package com.alibaba.configcenter.registry.service.push;

public class PushProfileTime {
	public long createTime = 0;

	public long inQueueTime = 0;

	public long outQueueTime = 0;
	
	public long finishCountPushDataTime = 0;

	public long pushTaskStartTime = 0;

	public long finishZipPushDataTime = 0;
	
	public long finishStatZipEffect = 0;
	
	public long pushTaskOverTime = 0;
	
	public PushProfileTime(){
		
	}
	
	/**
	 * 总共耗时
	 * @return
	 */
	public long totalConsumeTime() {
		return pushTaskOverTime-createTime;
	}
	
	/**
	 * 放进线程池
	 * @return
	 */
	public long beforeTask() {
		return pushTaskStartTime-createTime;
	}
	
	
	/**
	 * 进入队列的时间
	 * @return
	 */
	public long putIntoQueueTime() {
		return inQueueTime-createTime;
	}
	
	/**
	 * 队列中的时间
	 * @return
	 */
	public long inQueueTime() {
		return outQueueTime-inQueueTime;
	}
	
	/**
	 * 统计需要推的数目
	 * @return
	 */
	public long countPushDataTime() {
		return finishCountPushDataTime-outQueueTime;
	}
	
	/**
	 * 等待工作线程、线程池连接使用时间
	 * @return
	 */
	public long waitPushThreadRunTime() {
		return pushTaskStartTime-finishCountPushDataTime;
	}
	
	/**
	 * 真正的任务执行时间
	 * @return
	 */
	public long taskRunTime() {
		return pushTaskOverTime-pushTaskStartTime;
	}
	
	/**
	 * Covers building the plain and gzipped elements after the task starts.
	 */
	public long zipTime(){
		return finishZipPushDataTime-pushTaskStartTime;
	}
	
	public long statZipEffectTime(){
		return finishStatZipEffect-finishZipPushDataTime;
	}
}
