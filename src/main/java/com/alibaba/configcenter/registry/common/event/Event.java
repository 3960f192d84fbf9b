/*
 * Base for dispatched events; implyEvents lists follow-on events and returns an empty list by
 * default.
 */
package com.alibaba.configcenter.registry.common.event;

import java.util.Collections;
import java.util.List;

public abstract class Event {
    protected List<Event> implyEvents() {
        return Collections.EMPTY_LIST;
    }
}
