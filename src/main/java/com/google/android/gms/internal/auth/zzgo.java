/*
 * Map entry holding a Comparable key, a mutable value and the zzgu it belongs to. Entries sort by
 * key alone, while equals and hashCode follow the Map.Entry rules over both key and value, so an
 * entry can equal entries of other Map.Entry types. setValue calls zzgu.zzi with the owner before
 * swapping the value in.
 */
package com.google.android.gms.internal.auth;

import java.util.Map;

final class zzgo implements Map.Entry, Comparable {
    final zzgu zza;
    private final Comparable zzb;
    private Object zzc;

    private static final boolean zzb(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public final int compareTo(Object other) {
        // Throws ClassCastException for anything other than another zzgo, and needs a non-null key
        // on this side.
        return this.zzb.compareTo(((zzgo) other).zzb);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) other;
        return zzb(this.zzb, entry.getKey()) && zzb(this.zzc, entry.getValue());
    }

    @Override
    public final Object getKey() {
        return this.zzb;
    }

    @Override
    public final Object getValue() {
        return this.zzc;
    }

    @Override
    public final int hashCode() {
        Comparable key = this.zzb;
        int valueHash = 0;
        // A null key or value hashes as 0; the XOR of the two is the hash Map.Entry prescribes,
        // keeping it consistent with equals.
        int keyHash = key == null ? 0 : key.hashCode();
        Object value = this.zzc;
        if (value != null) {
            valueHash = value.hashCode();
        }
        return keyHash ^ valueHash;
    }

    @Override
    public final Object setValue(Object value) {
        zzgu.zzi(this.zza);
        Object previous = this.zzc;
        this.zzc = value;
        return previous;
    }

    @Override
    public final String toString() {
        return String.valueOf(this.zzb) + "=" + String.valueOf(this.zzc);
    }

    zzgo(zzgu map, Comparable key, Object value) {
        this.zza = map;
        this.zzb = key;
        this.zzc = value;
    }

    public final Comparable zza() {
        return this.zzb;
    }
}
