/*
 * Array-backed list of objects that grows by half plus one when full: the no-argument constructor
 * starts with room for 10, and a shared empty instance built with no room is returned by zze. Each
 * mutator calls zza() before changing anything, and every change, set included, bumps modCount.
 * Read and replace bounds checks go through zzg with a message from zzf, and zzd copies the
 * contents into a new list of a requested capacity.
 */
package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.RandomAccess;

final class zzgf extends zzdq implements RandomAccess {
    private static final zzgf zza;
    private Object[] zzb;
    private int zzc;

    static {
        zzgf empty = new zzgf(new Object[0], 0);
        zza = empty;
        empty.zzb();
    }

    zzgf() {
        this(new Object[10], 0);
    }

    private final String zzf(int i) {
        return "Index:" + i + ", Size:" + this.zzc;
    }

    private final void zzg(int i) {
        // Valid indices for get, set and remove are 0 to size-1; add(int, Object) checks its own
        // range, which also allows size itself.
        if (i < 0 || i >= this.zzc) {
            throw new IndexOutOfBoundsException(zzf(i));
        }
    }

    @Override
    public final void add(int i, Object element) {
        int size;
        zza();
        if (i < 0 || i > (size = this.zzc)) {
            throw new IndexOutOfBoundsException(zzf(i));
        }
        Object[] array = this.zzb;
        if (size < array.length) {
            System.arraycopy(array, i, array, i + 1, size - i);
        } else {
            // When full the new array is (size*3)/2+1 long, e.g. 10 grows to 16, and the two
            // copies leave a gap at i: inserting at 3 into 10 elements copies 0..2 in place and
            // 3..9 to 4..10.
            Object[] grown = new Object[((size * 3) / 2) + 1];
            System.arraycopy(array, 0, grown, 0, i);
            System.arraycopy(this.zzb, i, grown, i + 1, this.zzc - i);
            this.zzb = grown;
        }
        this.zzb[i] = element;
        this.zzc++;
        modCount++;
    }

    @Override
    public final Object get(int i) {
        zzg(i);
        return this.zzb[i];
    }

    @Override
    public final Object remove(int i) {
        zza();
        zzg(i);
        Object[] array = this.zzb;
        Object removed = array[i];
        int size = this.zzc;
        // Removing the last element needs no shift; otherwise the tail moves one place left over
        // the removed slot.
        if (i < size - 1) {
            System.arraycopy(array, i + 1, array, i, (size - i) - 1);
        }
        this.zzc--;
        modCount++;
        return removed;
    }

    @Override
    public final Object set(int i, Object element) {
        zza();
        zzg(i);
        Object[] array = this.zzb;
        Object previous = array[i];
        array[i] = element;
        modCount++;
        return previous;
    }

    @Override
    public final zzey zzd(int i) {
        // The requested capacity must be at least the current size so no element is cut off; an
        // equal capacity gives an exactly full copy.
        if (i < this.zzc) {
            throw new IllegalArgumentException();
        }
        return new zzgf(Arrays.copyOf(this.zzb, i), this.zzc);
    }

    @Override
    public final int size() {
        return this.zzc;
    }

    private zzgf(Object[] elements, int size) {
        this.zzb = elements;
        this.zzc = size;
    }

    @Override
    public final boolean add(Object element) {
        zza();
        int size = this.zzc;
        Object[] array = this.zzb;
        // Same growth formula as insert; from a capacity of 0 it yields 1, so growth always makes
        // room for the new element.
        if (size == array.length) {
            this.zzb = Arrays.copyOf(array, ((size * 3) / 2) + 1);
        }
        Object[] target = this.zzb;
        int next = this.zzc;
        this.zzc = next + 1;
        target[next] = element;
        modCount++;
        return true;
    }

    public static zzgf zze() {
        return zza;
    }
}
