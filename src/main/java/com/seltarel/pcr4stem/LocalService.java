package com.seltarel.pcr4stem;

/**
 * Run keeps a field of this type; the link to the unit itself lives in MainActivity.
 */
public class LocalService {
}
