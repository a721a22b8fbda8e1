/*
 * Bundles what a send task needs: the target host, the app version and name, a further name
 * string, a context and the orders. All six fields are final and set once in the constructor.
 */
package de.brilaro.cewesofort.sendevorgang;

import android.content.Context;

import de.brilaro.cewesofort.Order;

import java.util.ArrayList;

/**
 * Parameters for the background task that sends orders.
 */
public class MyTaskParams {
  final String mDfmHost;
  final String appVersion;
  final String appName;
  final String mBirdName;
  final Context mContext;
  final ArrayList<Order> orders;


  public MyTaskParams(Context context, String host, String version, String appName, String birdName, ArrayList<Order> orders) {
    this.mBirdName = birdName;
    this.mDfmHost = host;
    this.appVersion = version;
    this.appName = appName;
    this.mContext = context;
    this.orders = orders;
  }
}
