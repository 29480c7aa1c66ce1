package app.cert;

import java.util.ArrayList;

/**
 * A wrapper class over a list of certificate databases.  
 * 
 */

public class CertDbList extends ArrayList<CertDb> {
}
