/*
 * Subclasses FileProvider unchanged, giving a separately named provider class.
 */
package com.ixdaro;

import android.support.v4.content.FileProvider;

public class NativeFileProvider extends FileProvider{

    public NativeFileProvider (){
        super();
    }
}
