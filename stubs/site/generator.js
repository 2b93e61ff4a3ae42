// Stand-in generator script: names the folder that holds the files.
var folder = "data";
function link(name) { document.write('<a href="' + folder + '/' + name + '">' + name + '</a><br>'); }
for (var i = 0; i < files.length; i++) link(files[i]);
