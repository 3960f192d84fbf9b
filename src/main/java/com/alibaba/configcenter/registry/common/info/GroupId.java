/*
 * Identifies a configuration group by its dataId and groupId pair and carries per-group mutable
 * state: a revision counter and a manual-update flag. Callers get instances through getSingleton,
 * which hands a new probe to SingletonRepository and returns what the repository gives back.
 * Because equals and hashCode use only the two ids, a probe equals any earlier instance for the
 * same pair. allGroups scans the repository and keeps only GroupId entries.
 */
package com.alibaba.configcenter.registry.common.info;

import com.alibaba.configcenter.registry.common.util.SingletonRepository;
import com.taobao.config.common.Revision;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class GroupId{
    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    private GroupId(String _dataId, String _groupId) {
    	dataId = _dataId;
    	groupId = _groupId;
	// This constructor sets isPersist to false, and the field is final, so instances built here
	// report non-persist.
	this.isPersist = false;
    }

    public static GroupId getSingleton(String dataId, String groupId) {
        return SingletonRepository.getSingleton(new GroupId(dataId, groupId));
    }

    public static List<GroupId> allGroups() {
        List<GroupId> groups = new LinkedList<GroupId>();
        // The repository can hold other object types, so entries are filtered by instanceof into a
        // new list that callers may change freely.
        for (Iterator<Object> iter = SingletonRepository.readonlyIterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof GroupId) {
                groups.add((GroupId) obj);
            }
        }
        return groups;
    }
    
    public boolean isPersist() {
        return isPersist;
    }
    public boolean isNonPersist() {
        return !isPersist;
    }
    public String getPersistString() {
        return isPersist ? "persist" : "non-persist";
    }


    public void increaseRevision() {
        // The counter starts at 1, and AtomicLong keeps concurrent increments from being lost.
        revision.incrementAndGet();
    }

    public void setRevision(long rev) {
        revision.set(rev);
    }
    
    public Revision revision() {
        // Returns a fresh Revision built from the current count; later increments don't change it.
        return new Revision(revision.get());
    }
    
    public boolean equals(Object obj) {
        // Requires the exact same runtime class rather than instanceof.
        if ((null != obj) && (obj.getClass() == this.getClass())) {
            if (this == obj)
                return true;
            GroupId other = (GroupId) obj;
        return dataId.equals(other.dataId) && groupId.equals(other.groupId);
        }
        return false;
    }
    
    public int hashCode() {
    // Combines the same two ids that equals compares, so equal groups always hash alike.
    return dataId.hashCode() * 31 + groupId.hashCode();
    }

    public String toString() {
        return "GroupId[" + dataId + ", " + groupId + ", " + getPersistString() + "]";
    }
    
    public final String dataId;
    public final String groupId;
    
    public String getDataId(){
    	return this.dataId;
    }
    public String getGroupId(){
    	return this.groupId;
    }
    
    public void setMannualUpdated(boolean b){
    	mannualUpdated = b;
    }
    
    public boolean isMannualUpdated(){
    	return mannualUpdated;
    }
    /**
     * Read by ClientConnection.publishData to decide whether service content replaces what the
     * client published.
     */
    private boolean mannualUpdated = false;

    private final boolean isPersist;
    private final AtomicLong revision = new AtomicLong(1);
}
