/*
 * An empty subclass of FileProvider; all its behaviour comes from FileProvider.
 */
package com.lorsalix.myreader.SDKExt;

import android.support.v4.content.FileProvider;

public class SDKFileProvider extends FileProvider {
}
