<%-- Entity attributes, empty detail panel (old look and feel, after choosing a detail page). --%>
<html><body></body></html>
