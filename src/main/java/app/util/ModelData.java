/*
 * A serializable plain record with public fields. The default constructor gives every field a
 * non-null empty value: three 2x7 arrays of zeros, empty strings, score 0, blank DateDataUsage
 * entries and empty lists. The full constructor stores whatever it is given.
 */
package app.util;

import app.profile.WifiNetworkInfo;
import app.usage.DateDataUsage;
import app.usage.UsageEntry;

import java.io.Serializable;
import java.util.ArrayList;

public class ModelData implements Serializable {
    public double[][] means;
    public double[][] variances;
    public double[][] weights;

    public String locationName;
    public String networkName;
    public String cellId;

    public double score;
    public DateDataUsage firstLocation;
    public DateDataUsage secondLocation;
    public ArrayList<UsageEntry> accessPoints;
    public ArrayList<WifiNetworkInfo> neighbors;

    public ModelData() {
        double[] temp = {0, 0, 0, 0, 0, 0, 0};
        means = new double[2][];
        // The first row uses temp itself and every other row gets a clone. No two rows share an
        // array, so writing to one row never changes another.
        means[0] = temp;
        means[1] = temp.clone();

        variances = new double[2][];
        variances[0] = temp.clone();
        variances[1] = temp.clone();

        weights = new double[2][];
        weights[0] = temp.clone();
        weights[1] = temp.clone();

        locationName = "";
        networkName  = "";
        cellId = "";
        score = 0;
        firstLocation = new DateDataUsage("", "", 0, 0);
        secondLocation = new DateDataUsage("", "", 0, 0);
        accessPoints = new ArrayList<>();
        neighbors = new ArrayList<>();
    }


    /**
     * Arrays, lists and location objects are stored by reference, not copied, so this instance
     * shares the caller's objects, and null arguments are kept as null.
     */
    public ModelData(long ms, long sec,double [][] means, double [][] variances, double [][] weights,
                     String locationName, String networkName,
                     String cellId, double score, DateDataUsage firstLocation, DateDataUsage secondLocation,
                     ArrayList<UsageEntry> accessPoints, ArrayList<WifiNetworkInfo> neighbors) {
        this.means = means;
        this.variances = variances;
        this.weights = weights;
        this.locationName = locationName;
        this.networkName = networkName;
        this.cellId = cellId;
        this.score  = score;
        this.firstLocation = firstLocation;
        this.secondLocation = secondLocation;
        this.accessPoints = accessPoints;
        this.neighbors = neighbors;
    }
}
