/*
 * Maps each item of an input ObservableList through the subclass's convert, in order, to produce
 * the list that ComputedList exposes.
 */
package com.torrotia.bbmds.util;

import com.torrotia.observers.ObservableList;

import java.util.ArrayList;
import java.util.List;

public abstract class ConvertedList<Input, Output> extends ComputedList<Output> {

    ObservableList<Input> mInputList;
    
    public ConvertedList(ObservableList<Input> inputList) {
        mInputList = inputList;
    }

    @Override
    protected final List<Output> compute() {
        List<Output> outputList = new ArrayList<Output>();
        // Reads size and items through the input list's getters, with one convert call per item.
        for (int i = 0; i < mInputList.size(); i++) {
            Output item = convert(mInputList.get(i));
            outputList.add(item);
        }
        return outputList;
    }

    public abstract Output convert(Input input);
}
