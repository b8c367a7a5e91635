/*
 * Constants shared by the cache classes through implementation: configuration names, key prefixes
 * and sizes.
 */
package com.cj.cacheflt;

public interface cacheFilterInterface {
   public final static String VERSION=" ver. 1.7";
   public final static String CPR="&copy; <a href=\"mailto:info@vendor.example\">Vendor</a>";

  
   /**
    * Suffix added to the config file path to name the servlet context attribute.
    */
   public final static String CACHEFILTER="cchfltrcj2005";

   public final static String[] COLORS={"#66ff99","#66ffff"};

   public final static String CONFIG="config";
   /**
    * Element and attribute names read from the configuration XML.
    */
   public final static String CACHE="cache";
   public final static String PAGE="page";
   public final static String TIME="time";
   public final static String TYPE="type";
   public final static String URI="uri";   
   public final static String VARYBYPARAM="varyByParam";
   public final static String VARYBYHEADER="varyByHeader";

   /**
    * Prefixes that getKey puts before upper-cased parameter and header names.
    */
   public final static String PARAM_PREFIX="P_";
   public final static String HEADER_PREFIX="H_";

   public final static String STATIC_CACHE="-1";

   /**
    * Number of random digits getId appends.
    */
   public final static int HOW_LONG=6;
   public final static int BUFFER_SIZE=4096;
}
