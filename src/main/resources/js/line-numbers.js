// Numbers the lines of the file macro's content from its data-start, unless it has the nohljsln class.
document.addEventListener('DOMContentLoaded', function () {
    document.querySelectorAll('pre.github-file-content:not(.nohljsln)').forEach(function (pre) {
        var start = parseInt(pre.getAttribute('data-start'), 10) || 1;
        var lines = pre.textContent.split('\n');
        pre.textContent = '';
        lines.forEach(function (line, i) {
            var number = document.createElement('span');
            number.className = 'line-number';
            number.textContent = (start + i) + '  ';
            pre.appendChild(number);
            pre.appendChild(document.createTextNode(line + (i < lines.length - 1 ? '\n' : '')));
        });
    });
});
