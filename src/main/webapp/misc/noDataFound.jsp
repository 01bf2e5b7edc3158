<%@ page contentType="text/html; charset=UTF-8" %><div class="noData">No data found.</div>
