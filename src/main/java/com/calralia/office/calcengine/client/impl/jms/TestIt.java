/*
 * Declares an empty public class with no fields or methods.
 */
package com.calralia.office.calcengine.client.impl.jms;

public class TestIt
{
}
