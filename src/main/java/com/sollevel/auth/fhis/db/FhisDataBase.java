/*
 * Empty abstract base type that FhisData extends.
 */
package com.sollevel.auth.fhis.db;

public abstract class FhisDataBase{    
}
