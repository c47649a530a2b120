// A map point in degrees: a geocoded address, or one vertex of a route.
package ru.lorromex.courier

data class ArrivalPoint(val latitude: Double, val longitude: Double)
