// Stand-in for the Open Measurement SDK's service script, which the plug-in's maker gets from IAB.
var omsdkStandIn = true;
