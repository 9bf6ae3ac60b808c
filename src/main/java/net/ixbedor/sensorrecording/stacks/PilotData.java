package net.ixbedor.sensorrecording.stacks;

import android.content.Context;
import android.location.Location;

import net.ixbedor.sensorrecording.functions.AirportData;

@SuppressWarnings("ALL")
public class PilotData {
    public int phase;
    public int nr;
    public long timeUTC;
    public String stringUTC;
    public Location location;
    public String ICAOcode;
    public String airportName;
    public boolean touchAndGo;
    public boolean update;

    public PilotData(int current_phase, boolean touchgo, int current_nr, Context context,
                     Location location_input, boolean retro) {
        this.phase = current_phase;
        this.touchAndGo = touchgo;
        this.nr = current_nr;
        this.location = null;    // 0 = location is empty
        // A null context or location gives an entry with time 0 and empty strings.
        if ((context != null) && (location_input != null)) {
            // location available: take time and airport data from it
            this.location = location_input;
            this.timeUTC = location_input.getTime();
            String data[];
            // getLocData is expected to return at least three strings: time text, ICAO code and
            // airport name.
            data = AirportData.getLocData(context, location_input, retro);
            this.stringUTC = data[0];
            this.ICAOcode = data[1];
            this.airportName = data[2];
        } else {
            // no location: empty values
            this.timeUTC = 0;
            String[] dataEmpty = {"","",""};
            this.stringUTC = dataEmpty[0];
            this.ICAOcode = dataEmpty[1];
            this.airportName = dataEmpty[2];
        }
        // this is needed to decide whether the entry has to be updated in the text field
        this.update = true;
    }
    public PilotData(int current_phase, int current_nr, String stringtime) {
        this.phase = current_phase;
        this.nr = current_nr;
        this.location = null;    // 0 = location is empty
        String data[];
        data = new String[] {"","",""};
        // Time is taken only as text; timeUTC stays 0 and touchAndGo stays false.
        this.stringUTC = stringtime;
        this.ICAOcode = data[1];
        this.airportName = data[2];
        // this is needed to decide whether the entry has to be updated in the text field
        this.update = true;
    }
}
