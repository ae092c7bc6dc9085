/*
 * Checks that a ComputedValue over a Mutable recomputes when the source changes and notifies its
 * observers once. Doubling 2 gives 4. After the source is set to 5, exactly one change notice
 * arrives and the value reads 10.
 */
package com.torrotia.observers;

import static org.junit.Assert.assertEquals;

import com.torrotia.util.Mutable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComputedValueTest {
    @Test
    public void recomputesWhenItsSourceChanges() {
        final Mutable<Integer> source = new Mutable<Integer>(2);
        ComputedValue<Integer> doubled = new ComputedValue<Integer>() {
            @Override
            protected Integer compute() {
                return source.get() * 2;
            }
        };
        // A one-element array lets the anonymous observer count notices.
        final int[] notified = {0};
        doubled.addObserver(new IObserver() {
            @Override
            public void changed() {
                notified[0]++;
            }
        });
        assertEquals(Integer.valueOf(4), doubled.get());
        source.set(5);
        assertEquals(1, notified[0]);
        assertEquals(Integer.valueOf(10), doubled.get());
    }
}
