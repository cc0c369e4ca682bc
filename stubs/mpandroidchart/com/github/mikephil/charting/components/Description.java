// Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. The app only clears a chart's description, so the type carries nothing.
package com.github.mikephil.charting.components;

public class Description {
}
