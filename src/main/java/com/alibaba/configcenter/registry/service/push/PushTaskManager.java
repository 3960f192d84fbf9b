/*
 * Task manager whose thread name is a fixed prefix plus the given suffix; every task, whatever its
 * type, goes to one shared PushDelayTask.PushDataTaskProcessor.
 */
package com.alibaba.configcenter.registry.service.push;

import com.alibaba.configcenter.registry.common.task.Task;
import com.alibaba.configcenter.registry.common.task.TaskManager;
import com.alibaba.configcenter.registry.common.task.TaskProcessor;

class PushTaskManager extends TaskManager {

	public PushTaskManager(String threadName){
		
		super("com.taobao.config.server.PushTaskManager-"+threadName, 1024);
		
	}
	
	@Override
	protected TaskProcessor getProcessor(Task task) {
		return processor;
	}

	final TaskProcessor processor = new PushDelayTask.PushDataTaskProcessor();

}
