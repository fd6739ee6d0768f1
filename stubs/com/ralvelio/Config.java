// Stand-in for the tracker service's settings: the stats page is looked for on this machine.
package com.ralvelio;

class Config {
    static String statsUrl = "http://localhost:8080/stats";
}
