<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:param name="test"/>
<xsl:template match="/testlist">
<p><xsl:value-of select="$test/test/uri"/></p>
<table>
<tr><th>#</th><th>Name</th><th>Request</th><th>Expected</th></tr>
<xsl:for-each select="test">
<tr><td><xsl:value-of select="position()"/></td>
<xsl:for-each select="name|request/identifier|stringEquals"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
</xsl:for-each>
</table>
</xsl:template>
</xsl:stylesheet>
