// Stand-in content script: the files the site offers.
var files = new Array();
files[0] = "MSG_20261218_0000_M7_57.grb";
files[1] = "MSG_20261218_0600_M7_57.grb";
files[2] = "MSG_20261218_0000_M9_00.grb";
files[3] = "MSG_20261218_0000_M8_12.grb";
