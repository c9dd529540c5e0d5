<#assign body = doc.PACKET.BODY>
<html>
<head><meta charset="UTF-8"/></head>
<body>
<h2>完税证明</h2>
<table border="1" width="100%">
<tr><td>纳税单位</td><td>${body.TAXCOMPANY}</td></tr>
<tr><td>纳税人</td><td>${body.TAXNAME}</td></tr>
<tr><td>纳税人识别号</td><td>${body.TAXNUM}</td></tr>
</table>
<table border="1" width="100%">
<tr><td>税种</td><td>入库日期</td><td>实缴金额</td></tr>
<#list body.PRODUCT_LIST.PRODUCT as product>
<tr><td>${product.TAXTYPE}</td><td>${product.TAXDATE1}</td><td>${product.TAXPRICE}</td></tr>
</#list>
<tr><td>金额合计</td><td colspan="2">${body.TAXTOTALPRICE}</td></tr>
</table>
<p>填发日期：${body.TAXDATETWO}</p>
</body>
</html>
