/*
 * Describes one map entry, either a folder or a map with corner coordinates, and the constructor
 * used sets type to 0, 1 or 2. Folders start switched off, maps switched on, and each kind starts
 * not downloaded. The constructors are package-private, so entries are built only inside this
 * package.
 */
package net.ixbedor.sensorrecording.stacks;

import org.osmdroid.util.GeoPoint;

/**
 *
 * containing all data for a weatherData map
 */
public class WeatherData {
    public int id;
    public String URL;            // address of the map
    public String name;           // HUMAN readable name
    public boolean onOff;
    public int type;
    public boolean downloaded;
    // --------------------------------------------------
    // next hierarchy steps
    // --------------------------------------------------
    public int group;
    public int child;
    public GeoPoint northWest;
    public GeoPoint northEast;
    public GeoPoint southWest;
    public GeoPoint southEast;


    WeatherData(String name) { // folder
        this.URL=null;                              // folder
        this.name=name;                             // folder
        this.northWest=null;
        this.southEast=null;
        this.northEast=null;
        this.southWest=null;
        this.onOff=false;
        this.downloaded=false;
        this.type=0;
    }// end Folder

    WeatherData(String URL, String name,
                GeoPoint northWest, GeoPoint southEast) { // Orthophoto
        this.URL=URL;
        this.name=name;
        this.northWest=northWest;
        this.northEast=null;
        this.southWest=null;
        this.southEast=southEast;
        this.onOff=true;
        this.downloaded=false;
        this.type=1;
    }// end Orthophoto

    WeatherData(String URL, String name,
                GeoPoint northWest, GeoPoint northEast,
                GeoPoint southWest, GeoPoint southEast) { // Trail, Propert, Describing
        this.URL=URL;
        this.name=name;
        this.northWest=northWest;
        this.northEast=northEast;
        this.southWest=southWest;
        this.southEast=southEast;
        this.onOff=true;
        this.downloaded=false;
        this.type=2;
    }// end Trail/Property/Description
}
