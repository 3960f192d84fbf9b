package com.alibaba.configcenter.registry.common.task;

public interface TaskProcessor {
    /**
     * @return true if the processing is done, otherwise false.
     * @throws Exception if a processing error.
     */
    boolean process(Task task) throws Exception;
}
