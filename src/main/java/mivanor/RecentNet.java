/*
 * Java proxy for a record whose fields are held on the native side of a go.Seq binding, addressed
 * by an integer refnum. Mivanor.touch runs when the class loads, both constructors register the
 * refnum with go.Seq.trackGoRef, and every getter and setter is native, so equals, hashCode and
 * toString read current values through those calls.
 */
package mivanor;

public final class RecentNet implements go.Seq.Proxy {
    static { mivanor.Mivanor.touch(); }
    
    private final int refnum;
    
    /**
     * Calls go.Seq.incGoRef with this object before returning the refnum.
     */
    @Override public final int incRefnum() {
    	go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a refnum obtained elsewhere instead of allocating a new one through __New.
     */
    RecentNet(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public RecentNet() {
        this.refnum = __New();
        go.Seq.trackGoRef(refnum, this);
    }
    
    /**
     * Uuid and Name are compared with null-aware equals and LastLink by value; hashCode hashes the
     * same three fields, so the two stay consistent.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RecentNet)) {
            return false;
        }
        RecentNet that = (RecentNet)o;
        Object thisUuid = this.getUuid();
        Object thatUuid = that.getUuid();
        if (thisUuid == null) {
            if (thatUuid != null) {
                return false;
            }
        } else if (!thisUuid.equals(thatUuid)) {
            return false;
        }
        Object thisName = this.getName();
        Object thatName = that.getName();
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        if (this.getLastLink() != that.getLastLink()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {getUuid(), getName(), getLastLink()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RecentNet").append("{");
        b.append("Uuid:").append(getUuid()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("LastLink:").append(getLastLink()).append(",");
        return b.append("}").toString();
    }
    
    public final native String getUuid();
    
    public final native void setUuid(String v);
    
    public final native String getName();
    
    public final native void setName(String v);
    
    public final native long getLastLink();
    
    public final native void setLastLink(long v);
    
}
