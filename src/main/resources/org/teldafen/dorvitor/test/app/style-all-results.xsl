<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/testResults">
<table>
<tr><th>Tests</th><th>Total</th><th>Run</th><th>Success</th><th>Exception</th><th>Failed assert</th><th>Execution ms</th><th>Total ms</th></tr>
<xsl:for-each select="test/results|totalResults">
<tr><td><xsl:value-of select="../id"/><xsl:if test="not(../id)">All</xsl:if></td>
<xsl:for-each select="*[not(self::testDate)]"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
</xsl:for-each>
</table>
<p><xsl:value-of select="totalResults/testDate"/></p>
</xsl:template>
</xsl:stylesheet>
