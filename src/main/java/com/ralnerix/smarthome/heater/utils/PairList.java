/*
 * An ArrayList of androidx Pair values, with an add overload that wraps two values in a new Pair.
 */
package com.ralnerix.smarthome.heater.utils;

import androidx.core.util.Pair;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class PairList<T1, T2> extends ArrayList<Pair<T1,T2>> {

    public PairList() {
    }

    public PairList( int capacity){
        super( capacity );
    }

    public void add( T1 first, T2 second ){
        add( new Pair<T1, T2>( first, second ) );
    }

}
