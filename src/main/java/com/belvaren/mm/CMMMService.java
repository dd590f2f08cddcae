/*
 * Declares a service that extends MMService and adds no members of its own.
 */
package com.belvaren.mm;

public class CMMMService extends MMService {
}
