package com.adobe.dmp.viewer.bootstrapper.bridge;

//abstract class of all environment property
public abstract class EnvironmentProperty {
    //return the value of the property
    public abstract Object get();
    //parse and set the value 
    public abstract Boolean set(String newValue);
    
}
