package com.mivorio.dev230101.app214383;

/**
 * State shared by the dashboards.
 */
public class DashboardState {
    
    /**
     * True when a dashboard is shown again after the user came back to it.
     */
    public static boolean returning;
    
    /**
     * Depth of the dashboard shown; 0 is the root dashboard.
     */
    public static int level;
    
}
